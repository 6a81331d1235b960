/*
 * Draws a bitmap as a full-viewport textured quad with OpenGL ES 2.0 into an EGL surface. A
 * constructor given a non-null Surface runs init, which sets up the EGL display and context,
 * direct vertex, texture-coordinate and index buffers, the compiled and linked shader program, the
 * textures, and the shader variable locations. Subclasses supply the EGL config attributes,
 * shaders, texture target and texture count. onEglConfigChosen is where a subclass can set the EGL
 * surface through setEglSurface; initEgl makes that surface current right after the call.
 * drawFrame uploads the bitmap into texture 0, draws two triangles and, for a non-negative
 * timestamp, sets the presentation time and swaps buffers; release tears down EGL and the Surface.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

abstract class TextureRenderer {
    /**
     * The three EGL handles start at the EGL_NO_* sentinels and are reset to them by release.
     */
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Texture names from glGenTextures, getTextureCount long. Index 0 is the one drawn; index 1 is
     * filled only by uploadBitmap with isFirst false.
     */
    private int[] textures;
    private int program;

    private static final int coordsPerVertex = 3;
    /**
     * Clip-space corners with z 0, so the quad covers the whole viewport.
     */
    private static final float vertexCoords[] = {
            -1.0f, 1.0f, 0.0f, // top left
            -1.0f, -1.0f, 0.0f, // bottom left
            1.0f, -1.0f, 0.0f, // bottom right
            1.0f, 1.0f, 0.0f // top right
    };
    /**
     * The top vertices map to t = 0, where texImage2D puts the bitmap's first row, so the image
     * appears upright.
     */
    private static final float textureCoords[] = {
            0.0f, 0.0f, // top left
            0.0f, 1.0f, // bottom left
            1.0f, 1.0f, // bottom right
            1.0f, 0.0f // top right
    };
    /**
     * Two triangles: (0,1,2) is top-left, bottom-left, bottom-right, and (0,2,3) is top-left,
     * bottom-right, top-right.
     */
    private short drawOrder[] = { 0, 1, 2, 0, 2, 3 }; // order to draw vertices
    /**
     * 3 floats × 4 bytes = 12 bytes between vertices.
     */
    private static final int vertexStride = coordsPerVertex * 4; // 4 bytes per float

    private FloatBuffer textureCoordBuffer;
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;

    private Surface surface;

    /**
     * Locations looked up by initHandles; a name the linked program lacks gives -1.
     */
    private int positionHandle;
    private int textureCoordinateHandle;
    private int textureHandle;

    /**
     * With a null surface nothing is initialised, leaving the EGL handles at their sentinels and
     * textures null.
     */
    TextureRenderer(Surface surface) {
        if (surface != null) {
            this.surface = surface;
            init();
        }
    }

    abstract int[] getEglConfigAttributes();

    abstract String getFragmentShader();

    abstract String getVertexShader();

    abstract void onEglConfigChosen(EGLConfig config);

    abstract int getTextureTarget();

    abstract int getTextureCount();


    /**
     * Order matters: the textures array must exist before initTextures, the context must be
     * current before any GLES20 call, the program must exist before shaders are attached, and
     * handles need a linked program.
     */
    void init() {
        textures = new int[getTextureCount()];
        initEgl();
        program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        initBuffers();
        createProgram();
        initTextures();
        initHandles();
    }

    /**
     * eglInitialize writes the major version at index 0 and the minor at index 1. Only one config
     * is requested and the first match is used. The context asks for client version 2 to match the
     * GLES20 calls.
     */
    private void initEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attribList = getEglConfigAttributes();
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        int[] context_attribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, context_attribs, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }
        onEglConfigChosen(configs[0]);
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Rebinds the same surface for drawing and reading, for example after the context was used on
     * another thread.
     */
    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Binds the program, optionally uploads the bitmap to texture 0, clears, feeds both attribute
     * arrays and the sampler, then draws. A handle of -1 or a null matrix skips the transform
     * uniform, which drawFrame always does. The attribute arrays are disabled again before
     * returning.
     */
    private boolean drawFrameWithMatrix(Bitmap bitmap, long timestamp, int stMatrixHandle, float[] stMatrix) {
        GLES20.glUseProgram(getProgram());
        checkGlError("draw - glUseProgram");

        // Setup bitmap
        if (bitmap != null) {
            uploadBitmap(bitmap, true);
        }

        // Clear the color buffer
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("Draw bitmap - glClear");

        // Enable position handle
        GLES20.glEnableVertexAttribArray(getPositionHandle());
        checkGlError("Draw bitmap - glEnableVertexAttribArray - positionHandle");

        // Provide vertex data to handle
        GLES20.glVertexAttribPointer(getPositionHandle(), coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, getVertexBuffer());
        checkGlError("glVertexAttribPointer - positionHandle");

        // Enable texture coordinate handle
        GLES20.glEnableVertexAttribArray(getTextureCoordHandle());
        checkGlError("glEnableVertexAttribArray - textureCoordinateHandle");

        // Provide texture coordinate data to handle
        GLES20.glVertexAttribPointer(getTextureCoordHandle(), 2, GLES20.GL_FLOAT, false, 0, getTextureCoordBuffer());
        checkGlError("glVertexAttribPointer - textureCoordinateHandle");

        // Connect texture handle to our texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");
        // Sampler unit 0 matches the GL_TEXTURE0 made active just above.
        GLES20.glUniform1i(getTextureHandle(), 0);
        checkGlError("glUniform1i");

        // Surface texture transform matrix
        if (-1 != stMatrixHandle && stMatrix != null) {
            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
            checkGlError("glUniformMatrix4fv - stMatrix");
        }

        boolean success = drawAndPresent(timestamp);
        GLES20.glDisableVertexAttribArray(getPositionHandle());
        checkGlError("glDisableVertexAttribArray - positionHandle");

        GLES20.glDisableVertexAttribArray(getTextureCoordHandle());
        checkGlError("glDisableVertexAttribArray - textureCoordinateHandle");
        return success;
    }

    boolean drawFrame(Bitmap bitmap, long timestamp) {
        return drawFrameWithMatrix(bitmap, timestamp, -1, null);
    }

    /**
     * isFirst picks texture 0, otherwise texture 1, so false needs a texture count of at least 2.
     * Each call resizes the texture storage to the bitmap.
     */
    void uploadBitmap(@NonNull Bitmap bitmap, boolean isFirst) {
        int textureIndex = isFirst ? 0 : 1;
        GLES20.glBindTexture(getTextureTarget(), textures[textureIndex]);
        checkGlError("glBindTexture - frame");

        GLUtils.texImage2D(getTextureTarget(), 0, bitmap, 0);
        checkGlError("Draw bitmap - texImage2D");
    }

    /**
     * Always draws texture 0. A negative timestamp draws without presenting or swapping. Otherwise
     * the presentation time is in nanoseconds, and the swap is still attempted if setting that
     * time failed; either failure makes the result false.
     */
    private boolean drawAndPresent(long timestamp) {
        boolean success = true;
        GLES20.glBindTexture(getTextureTarget(), getTextures()[0]);
        checkGlError("glBindTexture - drawTexture");

        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES,
                drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT,
                indexBuffer);
        checkGlError("glDrawElements");

        if (timestamp > -1) {
             if (!EGLExt.eglPresentationTimeANDROID(getEglDisplay(), getEglSurface(), timestamp)) {
                Logger.debugFormatted("Failed to set timestamp: %d", timestamp);
                checkEglError("eglPresentationTimeANDROID");
                success = false;
            }

            if (!EGL14.eglSwapBuffers(getEglDisplay(), getEglSurface())) {
                Logger.debug("Failed to swap buffers");
                checkEglError("eglSwapBuffers");
                success = false;
            }
        }

        // Leaves no texture bound on the target after drawing.
        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
        return success;
    }

    /**
     * Direct buffers in native byte order are read by GL from native memory. The buffers hold 32,
     * 48 and 12 bytes, and each position is reset to 0 so GL reads from the start.
     */
    private void initBuffers() {
        ByteBuffer texBuf = ByteBuffer.allocateDirect(textureCoords.length * 4);
        texBuf.order(ByteOrder.nativeOrder());
        textureCoordBuffer = texBuf.asFloatBuffer();
        textureCoordBuffer.put(textureCoords);
        textureCoordBuffer.position(0);

        ByteBuffer vtxBuf = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        vtxBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = vtxBuf.asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        vertexBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(drawOrder);
        indexBuffer.position(0);
    }

    /**
     * On a failed link the info log is written through the debug log, which shows only when
     * enabled, and the program is deleted and set to 0. initHandles then rejects the 0 program
     * with IllegalStateException.
     */
    private void createProgram() {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, this.getVertexShader());
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, this.getFragmentShader());
        GLES20.glAttachShader(getProgram(), vertexShader);
        checkGlError("Setup buffers - glAttachShader - vertexShader");
        GLES20.glAttachShader(getProgram(), fragmentShader);
        checkGlError("Setup buffers - glAttachShader - fragmentShader");
        GLES20.glLinkProgram(getProgram());
        checkGlError("Setup buffers - glLinkProgram");

        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // GL_TRUE is 1, so any other status counts as a failed link.
        if (linked[0] != 1) {
            Logger.debugFormatted("Could not link program: \n%s",
                    GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * The names vPosition, uTexture and aTexCoordinate must match variables in the subclass
     * shaders.
     */
    void initHandles() {
        if (getProgram() == 0) {
            throw new IllegalStateException("Invalid program, can't get handles");
        }

        positionHandle = GLES20.glGetAttribLocation(getProgram(), "vPosition");
        checkGlError("Setup textures - glGetAttribLocation - positionHandle");

        textureHandle = GLES20.glGetUniformLocation(getProgram(), "uTexture");
        checkGlError("Setup textures - glGetAttribLocation - textureHandle");

        textureCoordinateHandle = GLES20.glGetAttribLocation(getProgram(), "aTexCoordinate");
        checkGlError("Setup textures - glGetAttribLocation - textureCoordinateHandle");
    }

    /**
     * A non-mipmap minification filter with clamp-to-edge wrapping keeps textures usable in ES 2.0
     * without mipmaps, including non-power-of-two sizes. With a count below 1, no textures are
     * generated.
     */
    private void initTextures() {
        if (getTextureCount() < 1) {
            return;
        }

        GLES20.glGenTextures(getTextureCount(), getTextures(), 0);
        checkGlError("Setup textures - glGenTextures");

        for (int i = 0; i < getTextureCount(); i++) {
            GLES20.glBindTexture(getTextureTarget(), getTextures()[i]);
            checkGlError("Setup textures - glBindTexture");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            checkGlError("Setup textures - glTexParameterf - 1");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            checkGlError("Setup textures - glTexParameterf - 2");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 3");
            GLES20.glTexParameteri(getTextureTarget(), GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 4");
        }
        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
    }

    /**
     * Destroys the surface and context, releases this thread's EGL state, terminates the display,
     * then releases the Surface and clears the field.
     */
    void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        surface.release();
        surface = null;
    }

    /**
     * The EGL error is queried only when logging is enabled and is written in hex.
     */
    static void checkEglError(String op) {
        if (Logger.isEnabled()) {
            int error = EGL14.eglGetError();
            if (error != EGL14.EGL_SUCCESS) {
                Logger.warn("%s: EGL error: 0x%x", op, error);
            }
        }
    }

    /**
     * The GL error is queried only when logging is enabled and is written in hex.
     */
    static void checkGlError(String op) {
        if (Logger.isEnabled()) {
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Logger.warn("%s: GLES20 error: 0x%x", op, error);
            }
        }
    }

    /**
     * A compile error surfaces later as a link failure in createProgram, where the program info
     * log is written.
     */
    private static int compileShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        checkGlError("glCreateShader");
        GLES20.glShaderSource(shader, shaderCode);
        checkGlError("glShaderSource");
        GLES20.glCompileShader(shader);
        checkGlError("glCompileShader");
        if (shader == 0) {
            throw new RuntimeException("Unable to load shader");
        }
        return shader;
    }

    Surface getSurface() {
        return surface;
    }

    private int getPositionHandle() {
        return positionHandle;
    }

    private FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    private int getTextureCoordHandle() {
        return textureCoordinateHandle;
    }

    private FloatBuffer getTextureCoordBuffer() {
        return textureCoordBuffer;
    }

    private int getTextureHandle() {
        return textureHandle;
    }

    int[] getTextures() {
        return textures;
    }

    EGLSurface getEglSurface() {
        return eglSurface;
    }

    void setEglSurface(EGLSurface eglSurface) {
        this.eglSurface = eglSurface;
    }

    EGLDisplay getEglDisplay() {
        return eglDisplay;
    }

    int getProgram() {
        return program;
    }
}
