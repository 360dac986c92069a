/*
 * Draws ARCore feature points as fixed-size coloured GL points. createOnGLThread allocates a
 * vertex buffer and builds the shader program, and must run on the GL thread before the other
 * methods. update copies a PointCloud's points into the buffer, growing it when needed, and draw
 * renders whatever update last stored using the camera view and projection. Every method issues GL
 * calls, so the GL context must be current.
 */
package de.rennevio.cordova.plugin.CNSAR;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.ar.core.PointCloud;

public class PointCloudRenderer {
  private static final String TAG = PointCloudRenderer.class.getSimpleName();

  // Shader sources.
  private static final String VERTEX_SHADER_CODE =
      "// vertex shader                                                                  \n" +
      "                                                                                  \n" +
      "uniform mat4 u_ModelViewProjection;                                               \n" +
      "uniform vec4 u_Color;                                                             \n" +
      "uniform float u_PointSize;                                                        \n" +
      "                                                                                  \n" +
      "attribute vec4 a_Position;                                                        \n" +
      "varying vec4 v_Color;                                                             \n" +
      "                                                                                  \n" +
      "void main() {                                                                     \n" +
      "   v_Color = u_Color;                                                             \n" +
      "   gl_Position = u_ModelViewProjection * vec4(a_Position.xyz, 1.0);               \n" +
      "   gl_PointSize = u_PointSize;                                                    \n" +
      "}                                                                                 \n";

  private static final String FRAGMENT_SHADER_CODE =
      "// fragment shader                                                                \n" +
      "                                                                                  \n" +
      "precision mediump float;                                                          \n" +
      "varying vec4 v_Color;                                                             \n" +
      "                                                                                  \n" +
      "void main() {                                                                     \n" +
      "    gl_FragColor = v_Color;                                                       \n" +
      "}                                                                                 \n";

  /**
   * 4 bytes per float, giving 16 bytes per point.
   */
  private static final int BYTES_PER_FLOAT = Float.SIZE / 8;
  private static final int FLOATS_PER_POINT = 4;  // X,Y,Z,confidence.
  private static final int BYTES_PER_POINT = BYTES_PER_FLOAT * FLOATS_PER_POINT;
  /**
   * Starting capacity of 1000 points, or 16000 bytes.
   */
  private static final int INITIAL_BUFFER_POINTS = 1000;

  private int vbo;
  /**
   * Buffer capacity in bytes; it only ever grows.
   */
  private int vboSize;

  private int modelViewProjectionUniform;
  private int positionAttribute;

  /**
   * Set by update and used by draw as the vertex count. It is 0 before the first update, so draw
   * then renders nothing.
   */
  private int numPoints = 0;

  // keep the last point cloud rendered before to avoid unnecessary GPU uploads
  private PointCloud lastPointCloud = null;

  // Shader program used to draw the points
  private ShaderProgram pointProgram;

  public void createOnGLThread() {
    GLUtil.checkGLError(TAG, "before create");

    int[] buffers = new int[1];
    GLES20.glGenBuffers(1, buffers, 0);
    this.vbo = buffers[0];
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vbo);

    // Reserves 16000 bytes with null data; update fills it later.
    this.vboSize = INITIAL_BUFFER_POINTS * BYTES_PER_POINT;
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.vboSize, null, GLES20.GL_DYNAMIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    GLUtil.checkGLError(TAG, "buffer alloc");

    this.pointProgram = new ShaderProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
    // The program must be in use for the glUniform calls below. Uniform values persist in the
    // program, so colour and size are set only once here.
    this.pointProgram.use();

    GLUtil.checkGLError(TAG, "program");

    this.positionAttribute = GLES20.glGetAttribLocation(this.pointProgram.id(), "a_Position");
    int colorUniform = GLES20.glGetUniformLocation(this.pointProgram.id(), "u_Color");
    this.modelViewProjectionUniform = GLES20.glGetUniformLocation(this.pointProgram.id(), "u_ModelViewProjection");
    int pointSizeUniform = GLES20.glGetUniformLocation(this.pointProgram.id(), "u_PointSize");

    // Set some default values for this particular point cloud renderer
    GLES20.glUniform1f(pointSizeUniform, 15.0f);
    // Colour RGBA (1, 0.647, 0, 1); point size 15 pixels.
    GLES20.glUniform4f(colorUniform, 1.0f, 0.647f, 0.0f, 1.0f );

    GLUtil.checkGLError(TAG, "program  params");

  }

  public void update(PointCloud pointCloud) {
    // if the point cloud is the same as last time, no update is necessary
    // the point cloud object is re-used by ARCore.
    if (this.lastPointCloud == pointCloud) {
      return;
    }

    GLUtil.checkGLError(TAG, "before update");

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vbo);
    this.lastPointCloud = pointCloud;
    // remaining() counts floats, four per point, so 400 floats give 100 points.
    this.numPoints = this.lastPointCloud.getPoints().remaining() / FLOATS_PER_POINT;

    if (numPoints * BYTES_PER_POINT > this.vboSize) {
      // Capacity doubles until the points fit. Example: 2500 points need 40000 bytes, so 16000
      // grows to 32000 and then 64000.
      while (numPoints * BYTES_PER_POINT > this.vboSize) {
        this.vboSize *= 2;
      }

      // Reallocates the whole store at the new size without data; the sub-data upload below then
      // fills it from offset 0.
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.vboSize, null, GLES20.GL_DYNAMIC_DRAW);
    }

    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, this.numPoints * BYTES_PER_POINT, this.lastPointCloud.getPoints());
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    GLUtil.checkGLError(TAG, "after update");
  }

  public void draw(float[] cameraView, float[] cameraPerspective) {
    float[] modelViewProjection = new float[16];
    // MVP is projection times view. The points are already in world space, so no model matrix is
    // needed.
    Matrix.multiplyMM(modelViewProjection, 0, cameraPerspective, 0, cameraView, 0);

    GLUtil.checkGLError(TAG, "Before draw");

    this.pointProgram.use();
    GLES20.glEnableVertexAttribArray(this.positionAttribute);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vbo);
    // Reads all four floats per point with a 16-byte stride. The vertex shader uses only xyz with
    // w forced to 1, so confidence does not affect position.
    GLES20.glVertexAttribPointer(this.positionAttribute, FLOATS_PER_POINT, GLES20.GL_FLOAT, false, BYTES_PER_POINT, 0);
    GLES20.glUniformMatrix4fv(this.modelViewProjectionUniform, 1, false, modelViewProjection, 0);

    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, this.numPoints);
    GLES20.glDisableVertexAttribArray(this.positionAttribute);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    GLUtil.checkGLError(TAG, "Draw");
  }
}
