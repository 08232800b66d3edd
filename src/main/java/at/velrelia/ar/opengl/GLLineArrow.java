package at.velrelia.ar.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Arrow-Class for the labels.
 */
public class GLLineArrow {

    /** Tag for logger. */
    private static final String TAG = "GLLine";

    /** Vertex array for layer. */
    protected float[] vertices;
    /** Vertices-Buffer. */
    protected FloatBuffer vertexBuffer;

    /** Height steps between labels. This value will be multiplied by new labels. */
    private float heightStep;



    /**
     * Private constructor to forbid usage without parameters.
     */
    private GLLineArrow() {

    }

    /**
     * Constructor.
     * 
     * @param xPos
     *            xPos.
     * @param yPos
     *            yPos.
     * @param zPos
     *            zPos.
     * @param xZenit
     *            x zenit.
     * @param yZenit
     *            y zenit.
     * @param zZenit
     *            z zenit.
     */
    public GLLineArrow(float xPos, float yPos, float zPos, float xZenit, float yZenit, float zZenit) {
        // Three vertices: two base points 0.2 to the left and right of the position, and the tip
        // at the zenith. Drawn as a line loop, they give a triangle outline.
        vertices = new float[9];
        // two base points left and right of the position, then the tip
        vertices[0] = xPos - 0.2f;      vertices[1] = yPos;     vertices[2] = zPos;
        vertices[3] = xPos + 0.2f;      vertices[4] = yPos;     vertices[5] = zPos;
        vertices[6] = xZenit;           vertices[7] = yZenit;   vertices[8] = zZenit;
        // This is the vertical length of the arrow. GLLabel passes yPos 0 and yZenit =
        // -scaledHeight, so the step is -scaledHeight.
        heightStep = yZenit - yPos;
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

    }

    /**
     * Draws the arrow.
     * @param gl OpenGl-Context.
     * @param invertedDistance Distance.
     * @param index index of arrow, connect to label.
     */
    public void draw(GL10 gl, float invertedDistance, int index) {
        gl.glPushMatrix();
        // Each index beyond 1 moves the arrow one heightStep further. Index 1 is not shifted and
        // index 3 moves by 2 * heightStep.
        gl.glTranslatef(0f, heightStep * (index-1), 0f);
        
        // Activate arrays used in drawing
        // Enable vertex-array and define the buffers

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);


        //Order of Faces
        gl.glFrontFace(GL10.GL_CW);

        //Set vertex Pointer
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        //All line-elements have the same Color. 
        gl.glColor4f(1.0f, 1.0f, 1.0f, 0.6f);  
        // 9 floats / 3 = 3 vertices; the loop closes back to the first one.
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, vertices.length/3);
        
        // Disable client states
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glPopMatrix();
    }

}
