/*
 * Renders a single 2D texture straight onto an Android window surface with EGL and OpenGL ES 2.0,
 * giving the TextureRenderer base its config attributes, window surface creation and a
 * pass-through shader pair.
 */
package co.garlador.garlador;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * A TextureRenderer that renders directly to a window surface.
 */
class SurfaceRenderer extends TextureRenderer {
  /**
   * Renders into the given window surface, which is passed to the base class and later read back
   * through getSurface().
   */
  SurfaceRenderer(Surface drawSurface) {
    super(drawSurface);
  }

  @Override
  int[] getEglConfigAttributes() {
    // Asks for 8-bit RGB, ES 2 rendering, and EGL_RECORDABLE_ANDROID so the chosen config can draw
    // into surfaces such as a video encoder's input.
    return new int[] {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGLExt.EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE
    };
  }

  @Override
  void onEglConfigChosen(EGLConfig config) {
    int[] surfaceAttrs = new int[] {
        EGL14.EGL_NONE
    };


    // The window surface wraps getSurface() with no extra attributes; checkEglError right after
    // reports if this call failed.
    setEglSurface(EGL14.eglCreateWindowSurface(getEglDisplay(), config, getSurface(), surfaceAttrs, 0));
    checkEglError("eglCreateWindowSurface");
  }

  @Override
  String getVertexShader() {
    return "attribute vec4 vPosition;" +
        "attribute vec2 aTexCoordinate;" +
        "varying vec2 vTexCoordinate;" +
        "void main() {" +
        "  gl_Position = vPosition;" +
        "  vTexCoordinate = aTexCoordinate;" +
        "}";
  }
  @Override
  String getFragmentShader() {
    // Samples uTexture at the interpolated coordinate and writes the color unchanged.
    return "precision mediump float;" +
        "varying highp vec2 vTexCoordinate;" +
        "uniform sampler2D uTexture;" +
        "void main() {" +
        "  gl_FragColor = texture2D(uTexture, vTexCoordinate);" +
        "}";
  }
  @Override
  int getTextureCount() {
    return 1;
  }
  @Override
  int getTextureTarget() {
    return GLES20.GL_TEXTURE_2D;
  }
}
