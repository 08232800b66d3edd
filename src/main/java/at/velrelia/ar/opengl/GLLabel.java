package at.velrelia.ar.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import at.velrelia.ar.impl.ARGeoPoint;
import at.velrelia.ar.util.MathUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The label, which appears to the user when the scene is visible.
 * 
 * 
 */
public class GLLabel {

    /** Tag for logger. */
    private static final String TAG = "GLLabel";
    /** Factor to scale the label, dependant on the distance. */
    private float scale;
    /** Defines whether the label of an object is metric or not, true == shown in meters, otherwise feet. */
    private boolean useMetric = true;


    ////// property boolean flags
    /** Unused flag. */
    private static boolean unusedFlag = false;

    ////// float properties
    /** Font height. */
    private static float fontHeight = 3.0f;
    /** Font width. */
    private static float fontWidth = 1.5f;
    /** Base scale */
    private static float baseScale = 60f;
    /** Initial spacing between labels. */
    private static int labelSpacing = 2;
    /** Rotation angle for drawing. */
    private static float rotationAngle = 50.0f;

    private float unusedOffset;
    private static int loadedTextureCount;

    /** Name of the label, this is what the user actually sees. */
    protected String name = "default";

    ////// object references
    /** POIs who have label. */
    protected ARGeoPoint point;

    ////// int[]
    /** Texture ids shared by all labels. */
    protected static int[] textures = null;

    ////// float[]
    /** Vertex array for layer. */
    protected float[] vertices;
    /** Texture array. */
    protected float[] texture;

    ////// byte[]
    /** Array of vertex indices. */
    protected byte[] indices;

    ////// ByteBuffer
    /** Vertices-Buffer. */
    protected FloatBuffer vertexBuffer;
    /** Buffer with texture coordinates. */
    protected FloatBuffer textureBuffer;
    /** Indice-buffer. */
    protected ByteBuffer indexBuffer;

    ////// float
    /** Position of the label. */
    protected float xPos, yPos, zPos;
    /** Boolean flag to mark if the texture has been generated or the Bitmap has already been loaded. */
    protected static boolean isTextureLoaded = false;
    /** Field to store if the label is prepared. */
    protected boolean prepared = false;

    /** OpenGl-Line-Arrow-Field. */
    protected GLLineArrow glLineArrow;

    
    public enum GLLabelRotation { up, down,  none};
    /**
     * Constructor. Initializes position, texture will be generated during drawing.
     * 
     * @param point
     *            the point this label belongs to.
     */
    public GLLabel( ARGeoPoint point) {
        this.point = point;
        // GL x is UTM[0], GL y is UTM[2] and GL z is -UTM[1], the same axis mapping
        // GLModelCreatorArea uses.
        double[] coords = point.getUTMCoords();
        this.xPos = (float)coords[0];
        this.yPos = (float)coords[2];
        this.zPos = (float)coords[1] * -1f;
        // The arrow runs from the label origin straight down by the point's scaled height.
        this.glLineArrow = new GLLineArrow(0.0f, 0.0f, 0f, 0.0f, - point.getScaledHeight(), 0.0f);
    }

    /**
     * Map character to index in texture buffer.
     * 
     * @param c
     *            the character.
     * @return the int describing the character.
     */
    private static int charToGlyphIndex(final char c) {
        // Glyph 31 is the fallback for space and for every character not matched below, digits
        // included.
        int idGliph = 31;
        if (c == ' ') {
            idGliph = 31;
        } else if (c == 'Ä') {
            idGliph = 26;
        } else if (c == 'Ö') {
            idGliph = 27;
        } else if (c == 'Ü') {
            idGliph = 28;
        } else if (c == 'ß') {
            idGliph = 29;
        } else if (c == '-') {
            idGliph = 30;
        } else {
            // getNumericValue gives 10 to 35 for the letters A to Z in either case, so letters map
            // to 0 to 25; 'C' gives 12 - 10 = 2. Digits give 0 to 9, fall below 0 and keep 31.
            int id = Character.getNumericValue(c) - 10;
            if (id >= 0 && id <= 25) {
                idGliph = id;
            }
        }
        return idGliph;
    }


    /**
     * Helper method to convert the Bitmap into a one dimensional ByteBuffer (RGBA).
     * 
     * @param bitmap
     *            the bitmap.
     * @return the buffer holding the data.
     */
    private static ByteBuffer bitmapToBuffer(Bitmap bitmap) {
        // Four bytes per pixel. Big-endian order makes each int land in memory as the bytes R, G,
        // B, A.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getHeight() * bitmap.getWidth() * 4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        IntBuffer ibuffer = buffer.asIntBuffer();

        // y = height - 1 reads bitmap row 0, so the rows are written in their bitmap order.
        for (int y = bitmap.getHeight() - 1; y >= 0; y--) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pix = bitmap.getPixel(x, bitmap.getHeight() - y - 1);
                int pa = (pix >> 24) & 0xFF;
                int pr = (pix >> 16) & 0xFF;
                int pg = (pix >> 8) & 0xFF;
                int pb = pix & 0xFF;
                // The ARGB int becomes RGBA: 0x80FF0000 turns into 0xFF000080.
                int rgba = (pr << 24) | (pg << 16) | (pb << 8) | pa;
                ibuffer.put(rgba);
            }
        }
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Build the geometry.
     */
    private void buildGeometry() {
        // Each character becomes one quad of 4 vertices and 2 triangles. Indices are bytes that GL
        // reads as unsigned, so Java's wrap past 127 still works up to vertex 255, which is 64
        // characters. Longer names wrap back to vertex 0.
        int nn = name.length();

        vertices = new float[nn * 4 * 3]; // Vertices: 4, Dimensions: 3
        texture = new float[nn * 4 * 2]; // Vertices: 4, Dimensions: 2
        indices = new byte[nn * 2 * 3]; // Triangles: 2, Indices: 3 (3 Vertices)

        int idx = 0;
        int idt = 0;
        int idi = 0;
        byte ix = 0;
        byte iy = 1;
        byte iz = 2;
        byte iw = 3;

        try {
            for (int i = 0; i < nn; i++) {
                // Glyphs start one fontWidth in from the origin and sit side by side. With
                // fontWidth 1.5, character 0 spans x 1.5 to 3.0 and character 1 spans 3.0 to 4.5.
                // flatZ is 0, so every quad lies in the z = 0 plane.
                float left = (i * fontWidth) + fontWidth;
                float middle = left + (fontWidth);
                float flatZ = 0;
                vertices[idx++] = left - flatZ; // left bottom
                vertices[idx++] = 0;
                vertices[idx++] = flatZ;

                vertices[idx++] = left - flatZ; // left top
                vertices[idx++] = fontHeight;
                vertices[idx++] = flatZ;

                vertices[idx++] = middle - flatZ; // right bottom
                vertices[idx++] = 0; // top bottom
                vertices[idx++] = flatZ;

                vertices[idx++] = middle - flatZ; // right top
                vertices[idx++] = fontHeight; // top
                vertices[idx++] = flatZ;
            }

            for (int i = 0; i < nn; i++) {
                int tx = 0;
                int ty = 0;

                // Map character to position in texture buffer
                int[] glyphIndex = GLTextureFactory.getInstance().getIndexForChar(name.charAt(i));
                // Element 1 of the result is used as the atlas column and element 0 as the row.
                // The atlas is a grid of 32 columns by 16 rows.
                tx = glyphIndex[1];
                ty = glyphIndex[0];

                // left bottom
                texture[idt++] = tx * (1 / 32f);
                // Bottom vertices take the row's lower edge, v plus 1/16, since v grows with the
                // bitmap row. Column 3, row 2 spans u 0.09375 to 0.125 and v 0.125 to 0.1875.
                texture[idt++] = ty * (1 / 16f) + (1 / 16f);

                // left top
                texture[idt++] = tx * (1 / 32f);
                texture[idt++] = ty * (1 / 16f);

                // right bottom
                texture[idt++] = tx * (1 / 32f) + (1 / 32f);
                texture[idt++] = ty * (1 / 16f) + (1 / 16f);

                // right top
                texture[idt++] = tx * (1 / 32f) + (1 / 32f);
                texture[idt++] = ty * (1 / 16f);
            }

            // Triangles. Two triangles per character, no strips.
            for (int i = 0; i < nn; i++) {
                // Quad vertices are left bottom, left top, right bottom and right top. Triangles
                // 0-1-3 and 0-3-2 both wind clockwise, matching the GL_CW front face set in
                // drawLabel.
                indices[idi++] = ix;
                indices[idi++] = iy;
                indices[idi++] = iw;

                indices[idi++] = ix;
                indices[idi++] = iw;
                indices[idi++] = iz;

                ix += 4;
                iy += 4;
                iz += 4;
                iw += 4;
            }

            // GL pointer calls read direct buffers in native byte order, at 4 bytes per float.
            // Position 0 makes GL read from the start.
            ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
            vbb.order(ByteOrder.nativeOrder());
            vertexBuffer = vbb.asFloatBuffer();
            vertexBuffer.put(vertices);
            ((Buffer) vertexBuffer).position(0);

            ByteBuffer tbb = ByteBuffer.allocateDirect(texture.length * 4);
            tbb.order(ByteOrder.nativeOrder());
            textureBuffer = tbb.asFloatBuffer();
            textureBuffer.put(texture);
            ((Buffer) textureBuffer).position(0);

            indexBuffer = ByteBuffer.allocateDirect(indices.length);
            indexBuffer.put(indices);
            ((Buffer) indexBuffer).position(0);
        } catch (NullPointerException npe) {
            // When this exception is caught, the new arrays are already in place, but the buffers
            // from an earlier build stay in use.
            Log.w(TAG, "### Null pointer exception creating vertices", npe);
        }

    }


    /**
     * Generate texture instance.
     * 
     * @param gl
     *            the opengl context.
     */
    private static synchronized void loadLabelTexture(GL10 gl) {
        // One texture is shared by all labels. It is built on first use and rebuilt whenever
        // hasNew() is true. static synchronized keeps two calls from uploading at once.
        if (isTextureLoaded == false || GLTextureFactory.getInstance().hasNew() ) {
            //Creates the single label texture
            Log.i(TAG, "Loading Bitmap");
            Bitmap bitmap = GLTextureFactory.getInstance().getLabelTexture();
            if (bitmap == null) {
                Log.w(TAG, "### Could not load texture");
                // Returns without setting the flag, so the next call tries again.
                return;
            }
            Log.i(TAG, "Generating Texture Pointer");
            if (textures != null) {
                // The old texture name is freed before a new one is generated, so reloads do not
                // pile up texture names.
                gl.glDeleteTextures(1, textures, 0);
            } else {
                textures = new int[1];
            }
            gl.glGenTextures(1, textures, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
            // Alpha blending is switched on here as part of loading the texture.
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            Log.i(TAG, "Binding Bitmap");
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            // texImage2D has already copied the pixels into GL, so the bitmap can be freed. It
            // cannot be used after this.
            bitmap.recycle();
            Log.i(TAG, "Texture loaded");
            isTextureLoaded = true;
        }
    }

    /**
     * @param useMetric
     *            flag indicating that metric units should be used.
     */
    private void updateName(final boolean useMetric) {
        if (useMetric) {
            // The altitude is cut toward zero by the int cast, so 123.9 shows as 123m. The name
            // length changes, so the geometry is rebuilt.
            name = point.getName() + "(" + (int) point.getAltitude() + "m)";
            buildGeometry();

        } else {
            // 3.28084 feet per meter: 100.0 m shows as 328ft.
            name = point.getName() + "(" + (int) (point.getAltitude() * 3.28084) + "ft)";
            buildGeometry();
        }
    }

    /**
     * Reset this label.
     */
    public static void reset() {
        // Forces a reload on the next loadLabelTexture call. That call only happens while
        // preparing a label that is not yet prepared.
        isTextureLoaded = false;

    }

    /**
     * @param fontHeight
     *            set font height.
     */
    public static void setFontHeight(final float fontHeight) {
        // Static, so it applies to every label, but only to geometry built after the change.
        GLLabel.fontHeight = fontHeight;
    }

    /**
     * @param fontWidth
     *            set font width.
     */
    public static void setFontWidth(final float fontWidth) {
        GLLabel.fontWidth = fontWidth;
    }

    /**
     * Draws the content.
     * @param gl the OpenGl-Context.
     * @param camera the Camera.
     * @param context the Context.
     * @param isMarked boolean, if this label is marked as the nearest.
     * @param distScale scale, calculated by distance between observer and label.
     * @param labelScale scale for the labels, global for all labels.
     * @param index index of labels, for auto-repositioning.
     */
    public void drawLabel(GL10 gl,  GLCamera camera, Context context, boolean isMarked, float distScale, float labelScale,  int index) {
        if (!prepared) {
            prepare(gl, camera, context);
            if (!prepared) {
                return;
            }
        }
        MathUtils.getDistance2D(xPos, zPos, camera.getDeltaX(), camera.getDeltaZ() );

        gl.glPushMatrix();
        
        // With baseScale 60 and distScale 0.5, scale is 3.
        scale = baseScale * distScale / 10;
        if (point.isWayOrArea()) {
            // Way and area labels stack upward by labelSpacing * scale per index. Point labels
            // start at the point's scaled height and stack by labelSpacing * labelScale *
            // baseScale / 10, which is 12 * labelScale with the defaults. Index 1 gets no offset.
            gl.glTranslatef(xPos, yPos + (labelSpacing * scale * index), zPos);
        } else {
            gl.glTranslatef(xPos, yPos + ( point.getScaledHeight()+ (labelSpacing * labelScale * baseScale/ 10)*(index-1)), zPos);
        }
        
        gl.glRotatef(
                MathUtils.getTextureAngle(Math.abs(xPos) - Math.abs(camera.getDeltaX()), Math.abs(zPos) - Math.abs(camera.getDeltaZ())), 0,
                1, 0);

        // Scaling after the translate and rotate scales both text and arrow around the label's own
        // origin.
        gl.glScalef(scale, scale, scale);

        if (glLineArrow != null) {
            glLineArrow.draw(gl, scale, index);
        }
        // Applied after the arrow is drawn, so only the text is tilted by rotationAngle about z.
        gl.glRotatef(rotationAngle, 0, 0, 1);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        //Texture bind
        gl.glGetError();
        // The glGetError just above clears any earlier error, so the check below covers only the
        // bind and filter calls.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        
        // Nearest filtering replaces the linear filtering set at load. The texture is shared, so
        // this stays in effect for every label.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        
        int error = gl.glGetError();
        if (error > 0) {
            Log.w(TAG, "### OpenGL Problem binding texture: " + error);
        }

        // Activate arrays used in drawing
        // Enable vertex-array and define the buffers

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Clockwise front faces match the winding of the index triangles.
        gl.glFrontFace(GL10.GL_CW);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

        if (isMarked) {
            // Marked labels get a fixed tint. With the default texture environment the color
            // multiplies the glyph texels, and white leaves them unchanged.
            gl.glColor4f(0.392156862745098f, 0.584313725490196f, 0.929411764705882f, 1.0f);
        } else {
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        }
        //Move the label 2 up
        gl.glTranslatef(0f, -2 + 4, 0f);
        // The translate above moves the text 2 units up and the next one takes 2 back; glPopMatrix
        // restores the matrix in any case.
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_BYTE, indexBuffer);
        gl.glTranslatef(0f, -2, 0f);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glPopMatrix();
    }

    /**
     * Prepare label information for presentation.
     * 
     * @param gl
     *            the OpenGl-Context.
     * @param camera
     *            the camera.
     * @param context
     *            the calling context.
     */
    public void prepare(GL10 gl, GLCamera camera, Context context) {
        // Runs until the shared texture is loaded: it builds the name in the current unit and the
        // geometry, then makes sure the shared texture is loaded.
        if (!prepared) {
            Log.i(TAG, "Preparing " + point.getName());
            this.updateName(useMetric);
            loadLabelTexture(gl);
            prepared = isTextureLoaded;
        }
    }

    public void setMetric(boolean value) {
        // Rebuilds the name and geometry only when the unit actually changes.
        if (this.useMetric != value) {
            this.useMetric = value;
            updateName(value);
        }
    }

    public void setName(String name) {
        // The geometry is not rebuilt here, and the next updateName replaces this name with one
        // built from the point.
        this.name = name;
    }
}
