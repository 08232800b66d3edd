package at.velrelia.ar.opengl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Singleton that maps category names to drawable resources and builds one glyph atlas bitmap from
 * every registered character.
 */
public class GLTextureFactory {
	/**
	 * A debug tag for logging errors and warnings.
	 */
	private static final String TAG = GLTextureFactory.class.getSimpleName();

	/**
	 * The singleton instance.
	 */
	private static final GLTextureFactory INSTANCE = new GLTextureFactory();

	/**
	 * Pixel width of one glyph cell and characters per label line; a cell is twice as tall, 64 px.
	 */
	public static final int CHAR_WIDTH = 32;

	/**
	 * Cells per atlas row in the index lookups; index 70 gives [2, 6].
	 */
	public static final int INDEX_WIDTH = 32;

	private Hashtable<String, Integer> categoryTextures = new Hashtable<String, Integer>();
	private Hashtable<String, Integer> categoryTexturesSelection = new Hashtable<String, Integer>();
	private Hashtable<Integer, Bitmap> bitmapCache = new Hashtable<Integer, Bitmap>();

	private StringBuffer characters = new StringBuffer();
	private Hashtable<Character, Integer> charIndexes = new Hashtable<Character, Integer>();

	public static final int MAX_WIDTH = 1024;
	public static final int MAX_LINES = 16;
	private Bitmap labelBitmap;

	/**
	 * True until createBitmapMap renders the current character set; registering a new character
	 * sets it again.
	 */
	private boolean dirty = true;

	protected GLTextureFactory() {
		super();
	}

	/**
	 * Cuts the text into chunks of CHAR_WIDTH characters; 70 characters give 32, 32 and 6, and an
	 * empty string gives one empty line.
	 */
	private static List<String> splitLines(String l, int length) {
		ArrayList<String> lines = new ArrayList<String>();
		while (l.length() > CHAR_WIDTH) {
			String v = l.substring(0, CHAR_WIDTH);
			l = l.substring(CHAR_WIDTH);
			lines.add(v);
		}
		lines.add(l);
		return lines;
	}

	public static GLTextureFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Renders the registered characters in registration order, so a character's index is its
	 * position in the atlas text.
	 */
	public void createBitmapMap() {
		labelBitmap = createLabel(characters.toString(), MAX_WIDTH, CHAR_WIDTH * 2);
		dirty = false;
	}

	/**
	 * Creates a new texture bitmap.
	 * 
	 * @param context
	 *            The context.
	 * @param category
	 *            The texture category.
	 */
	public Bitmap createInstance(final Context context, final String category) {
		// Returns null when context or category is null, no resource is registered for the
		// category, or the resource is not found.
		Bitmap bitmap = null;
		if (context != null && category != null) {
			if (!categoryTextures.containsKey(category)) {
				Log.w(TAG, "### No Resource registered for Category " + category);
			} else {
				int resource = categoryTextures.get(category);
				try {
					// And its POI texture bitmap.
					final InputStream stream = context.getResources().openRawResource(
							resource);
					try {

						bitmap = BitmapFactory.decodeStream(stream);
						// Holds the latest bitmap per resource id; loading the same resource again
						// replaces the entry.
						this.bitmapCache.put(resource, bitmap);

					} finally {
						try {
							stream.close();
						} catch (final IOException e) {
							Log.w(TAG, "### Could not close stream", e);
						}
					}
				} catch (Resources.NotFoundException e) {
					Log.w(TAG, "### Resource image file not found", e);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Loads the selection texture for the category, falling back to the plain category texture
	 * when none is registered.
	 */
	public Bitmap createInstanceSelection(final Context context, final String category) {
		Bitmap bitmap = null;
		if (context != null && category != null) {
			if (!categoryTexturesSelection.containsKey(category)) {
				bitmap = createInstance(context, category);
			} else {
				int resource = categoryTexturesSelection.get(category);
				Log.i(TAG, "+++ Loaded " + resource + " for category " + category);
				try {
					// And its POI texture bitmap.
					final InputStream stream = context.getResources().openRawResource(
							resource);
					try {
						bitmap = BitmapFactory.decodeStream(stream);
						this.bitmapCache.put(resource, bitmap);
						Log.i(TAG, "+++ Bitmap loaded:" + bitmap);
					} finally {
						try {
							stream.close();
						} catch (final IOException e) {
							Log.w(TAG, "### Could not close stream", e);
						}
					}
				} catch (Resources.NotFoundException e) {
					Log.w(TAG, "### Resource image file not found", e);
				}
			}
		}
		return bitmap;
	}

	public Bitmap createLabel(String label) {
		return createLabel(label, MAX_WIDTH, CHAR_WIDTH * 2);
	}

	/**
	 * Creates new Bitmap for a label
	 * 
	 * @param label
	 *            the text to draw; it is split into lines of
	 *            {@link #CHAR_WIDTH} characters with
	 *            {@link #splitLines(String, int)}
	 * @param width
	 *            the bitmap width
	 * @param height
	 *            the height of a single line; the bitmap holds
	 *            {@link #MAX_LINES} lines
	 */
	public Bitmap createLabel(String label, int width, int height) {
		Paint tOut = new Paint();

		tOut.setTextSize(CHAR_WIDTH * 2 - 3);
		tOut.setTypeface(Typeface.MONOSPACE);
		tOut.setTextAlign(Paint.Align.LEFT);
		tOut.setColor(Color.BLACK);
		Paint p = new Paint();
		p.setColor(Color.LTGRAY);
		p.setAlpha(200);
		p.setStyle(Paint.Style.FILL);
		// The glyph scale comes from the width of the first character, or of a space when label is empty.
		float[] widths = new float[Math.max(label.length(), 1)];
		tOut.getTextWidths(label.length() > 0 ? label : " ", widths);

		// Monospace glyphs share one width, so scaling by the first one makes every glyph 32 px
		// wide and 32 glyphs fill 1024 px.
		tOut.setTextScaleX(CHAR_WIDTH / widths[0]);
		// Draw the textures on a background
		Bitmap bitmapTextures = Bitmap.createBitmap(width, height * MAX_LINES,
				Bitmap.Config.ARGB_4444);
		// By default the bitmap is 1024 x 1024, 16 lines of 64 px, so at most 512 characters fit.
		Canvas myCanvas = new Canvas(bitmapTextures);
		myCanvas.drawRect(0, 0, width, height * MAX_LINES, p);
		int yPosition = 0;
		for (String l : splitLines(label, CHAR_WIDTH)) {
			// Baseline 50 px below the top of each 64 px row, with text size 61.
			myCanvas.drawText(l, 0, yPosition + 50, tOut);
			yPosition += CHAR_WIDTH * 2;
		}
		// Callers receive an immutable copy.
		return bitmapTextures.copy(Bitmap.Config.ARGB_4444, false);
	}

	/**
	 * Returns Index information for a given positition
	 * 
	 * @param index
	 *            The position in the texture
	 * @return vector containing <code>[x-offset, y-Offset]</code>
	 */
	public int[] getIndex(int index) {
		int[] result = new int[2];
		result[0] = index / INDEX_WIDTH;
		result[1] = index % INDEX_WIDTH;
		return result;
	}

	public int[] getIndexForChar(char character) {
		int[] result = new int[2];
		// An unregistered character yields [0, 0], the cell of the space that registerCharacter
		// adds first.
		if (charIndexes.containsKey(character)) {
			int index = charIndexes.get(character);
			result[0] = index / INDEX_WIDTH;
			result[1] = index % INDEX_WIDTH;
		}
		return result;
	}

	public Bitmap getLabelTexture() {
		// Rebuilds only when there is no bitmap or it was recycled; after new characters the
		// caller must check hasNew and call createBitmapMap.
		if (labelBitmap == null || labelBitmap.isRecycled()) {
			createBitmapMap();
		}
		return labelBitmap;
	}

	public int[] getTextureIndex(String label) {
		int[] result = new int[label.length()];
		for (int i = 0; i < label.length(); i++) {
			// Every character must be registered first; a missing one has no entry and unboxing
			// null throws NullPointerException.
			int index = charIndexes.get(label.charAt(i));
			result[i] = index;
		}
		return result;
	}

	public boolean hasNew() {
		return dirty;
	}

	public void registerCategoryTexture(final String categoyName, int resourceId) {
		categoryTextures.put(categoyName, resourceId);
	}

	public void registerCategoryTextureSelection(final String categoyName,
			int resourceId) {
		categoryTexturesSelection.put(categoyName, resourceId);
	}

	/**
	 * register a single character to the font mapping. create a new bitmap if
	 * necessary!
	 */
	public void registerCharacter(char character) {
		// add some characters by default
		if (charIndexes.size() == 0) {
			// On the first registration after construction or reset the space takes index 0, so
			// other characters start at 1.
			this.characters.append(' ');
			int spaceIndex = characters.length() - 1;
			charIndexes.put(' ', spaceIndex);
		}

		// add a new one
		if (!charIndexes.containsKey(character)) {
			this.characters.append(character);
			// Indexes follow append order, matching positions in the atlas text.
			int index = characters.length() - 1;
			charIndexes.put(character, index);
			dirty = true;
		}
	}

	public void registerLabel(String label) {
		for (int i = 0; i < label.length(); i++) {
			registerCharacter(label.charAt(i));
		}
	}

	/**
	 * Restarts indexing from scratch; the previous label bitmap stays until createBitmapMap runs
	 * again.
	 */
	public void reset() {
		dirty = true;
		charIndexes.clear();
		characters = new StringBuffer();
	}

}
