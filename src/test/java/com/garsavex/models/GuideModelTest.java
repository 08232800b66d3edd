/*
 * Installs guide 2001 and reads it through the model objects. The Guide gives its cover URL,
 * location count and chapter list, both in full and for logged-out users, plus its top places by
 * votes. The chapter tree then leads down to a place whose reviews and images are loaded through
 * DatabaseManager.findLocation.
 */
package com.garsavex.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsavex.TestGuides;
import com.garsavex.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** What the guide screens read from an installed guide through the models' relations. */
@RunWith(RobolectricTestRunner.class)
public class GuideModelTest {

    private static List<String> titles(List<? extends ServerSideChapter> chapters) {
        List<String> titles = new ArrayList<String>();
        for (ServerSideChapter chapter : chapters) {
            titles.add(chapter.getTitle());
        }
        return titles;
    }

    @Test
    public void guideGivesCoverCountChaptersAndTopPlaces() throws Exception {
        Guide guide = TestGuides.install(2001);

        assertEquals("http://localhost/covers/2001.png", guide.getGuideCoverUrl(TestGuides.context()));
        assertEquals(12, guide.getCommunicatedLocationCount(TestGuides.context()));
        List<String> chapters = titles(guide.getServerSideChapters());
        assertEquals("My favourite places", chapters.get(0));
        assertEquals("Sights", chapters.get(1));
        // The logged-out list is the full list minus its first chapter, "My favourite places".
        assertEquals(chapters.subList(1, chapters.size()), titles(guide.getServerSideChaptersLoggedOut()));

        // Two places are requested. The checks below require them in falling vote order, with the
        // first holding the highest vote count of all the guide's locations.
        List<GuideLocation> top = guide.getSortedLocations(2, true, true);
        assertEquals(2, top.size());
        assertTrue(top.get(0).getVotes() >= top.get(1).getVotes());
        for (GuideLocation location : guide.getLocations()) {
            assertTrue(location.getVotes() <= top.get(0).getVotes());
        }
    }

    @Test
    public void chaptersLeadDownToPlacesWithTheirDetails() throws Exception {
        Guide guide = TestGuides.install(2001);
        // Index 1 is Sights, as the test above asserts.
        ServerSideChapter sights = guide.getServerSideChapters().get(1);

        List<? extends ServerSideChapter> districts = sights.getChildChapters();
        assertEquals("Old Town", districts.get(0).getTitle());
        // Sights holds only sub-chapters, while its district Old Town holds places, each of which
        // is itself a chapter.
        assertFalse(sights.hasChildPOIs());
        ServerSideChapter oldTown = districts.get(0);
        assertTrue(oldTown.hasChildPOIs());
        ServerSideChapter townHall = oldTown.getChildChapters().get(0);
        assertEquals("Town Hall", townHall.getTitle());
        assertEquals("Old Town", townHall.getParentChapter().getTitle());
        assertEquals("Brennholm", townHall.getGuide().getName());

        // Location here is this package's model class, not android.location.Location, looked up by
        // the chapter's location id.
        Location place = DatabaseManager.connectedInstance(TestGuides.context(), null).findLocation(townHall.getLocationId());
        assertEquals("anna", place.getReviews().get(0).getAuthorName());
        assertTrue(place.getLocationImages().size() > 0);
        // The first image's media type must be the image type, so the list returned by
        // getLocationImages holds images.
        assertEquals(LocationMedia.MEDIA_TYPE_ID_IMAGE, place.getLocationImages().get(0).getMediaTypeId());
    }
}
