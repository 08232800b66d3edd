/*
 * Exercises OrMapperImpl on an in-memory SQLite database with two annotated classes, where Place
 * holds a one-to-many ResultSet of Review joined from Place.id to Review.placeId. The binder
 * passed to the mapper supplies the database and a DefaultResultSourceFactory in reconnect. The
 * first test inserts rows, searches with nested SelectionArguments, reads the relation and updates
 * one column. The second checks that a copied SelectionArguments leaves its source unchanged.
 */
package com.garsavex.database.or;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.garsavex.database.or.annotations.DatabaseResultSource;
import com.garsavex.database.or.annotations.DatabaseTable;
import com.garsavex.database.or.annotations.Relationship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrMapperImplTest {

	@DatabaseTable("Place")
	@DatabaseResultSource(type = ResultSetTable.class, pkColumns = {"id"})
	public static class Place {
		private int id;
		private String name;
		private String city;
		@Relationship(type = Relationship.RelationShipType.ONE_TO_MANY, foreign = Review.class, orderBy = {},
				foreignKeys = @Relationship.ForeignKey(localName = "id", foreignName = "placeId"))
		private ResultSet<Review> reviews;

		public Place() {}
		Place(int id, String name, String city) { this.id = id; this.name = name; this.city = city; }
		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }
		public ResultSet<Review> getReviews() { return reviews; }
		public void setReviews(ResultSet<Review> reviews) { this.reviews = reviews; }
	}

	@DatabaseTable("Review")
	@DatabaseResultSource(type = ResultSetTable.class, pkColumns = {"id"})
	public static class Review {
		private int id;
		private int placeId;

		public Review() {}
		Review(int id, int placeId) { this.id = id; this.placeId = placeId; }
		public int getId() { return id; }
		public void setId(int id) { this.id = id; }
		public int getPlaceId() { return placeId; }
		public void setPlaceId(int placeId) { this.placeId = placeId; }
	}

	@Test
	public void searchesInsertsUpdatesAndLoadsRelationLazily() throws Exception {
		// create(null) gives a memory-backed database, so nothing persists beyond this test.
		final SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Place (id INTEGER, name TEXT, city TEXT)");
		db.execSQL("CREATE TABLE Review (id INTEGER, placeId INTEGER)");
		OrMapperImpl mapper = new OrMapperImpl(new OrMapperImpl.OrBinder() {
			public void reconnect(OrMapperImpl orMapper, Serializable token) {
				orMapper.setDatabase(db);
				orMapper.setResultSourceFactory(new DefaultResultSourceFactory());
			}
			public String getString(int resourceId) { return null; }
		}, null);
		mapper.getDatabase();
		mapper.insert(new Place(1, "Museum", "Berlin"));
		mapper.insert(new Place(2, "Park", null));
		mapper.insert(new Place(3, "Zoo", "Berlin"));
		mapper.insert(new Review(1, 1));
		mapper.insert(new Review(2, 1));
		mapper.insert(new Review(3, 3));

		// The condition reads city IS NULL OR (name LIKE 'M%' AND id IN (1, 3)). Park matches by
		// its null city and Museum by its name and id 1. Zoo has id 3 but fails the name, so it is
		// left out.
		List<Place> found = mapper.getResultSet(Place.class).search(new SelectionArguments(Disjunction.OR)
				.add("city", null, SelectionArguments.Operator.IS_NULL)
				.add(new SelectionArguments()
						.add("name", "M%", SelectionArguments.Operator.LIKE)
						.add("id", Arrays.asList(1, 3), SelectionArguments.Operator.IN)))
				.retrieveAll();
		// The result holds Museum first and Park second.
		assertEquals("Park", found.get(1).getName());
		Place museum = found.get(0);
		assertEquals(2, found.size());
		// Reviews 1 and 2 point at place 1 and review 3 at Zoo, so Museum's relation, read on
		// demand, holds 2.
		assertEquals(2, museum.getReviews().size());

		museum.setName("Art museum");
		// Only the name column is written back.
		mapper.update(museum, new String[]{"name"});
		// A search by the Museum object itself finds the row again, now with the new name.
		assertEquals("Art museum", mapper.getResultSet(Place.class).search(museum).first().getName());
	}

	@Test
	public void copyTakesNewConditionsAloneAndEqualsNullIsNull() {
		SelectionArguments base = new SelectionArguments().add("a", 1);
		List<String> binds = new ArrayList<String>();

		// The copy renders b IS NULL for the null value and binds only "1", for a. The base still
		// renders just a = ?, so adding to the copy left it unchanged.
		assertEquals("a = ? AND b IS NULL", new SelectionArguments(base).add("b", null).toString(binds));
		assertEquals("a = ?", base.toString(new ArrayList<String>()));
		assertEquals(Arrays.asList("1"), binds);
	}
}
