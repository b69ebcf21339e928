/*
 * Draws one radar sweep of range-gate bytes onto a map as a GPU custom layer. The byte grid
 * becomes a single-channel texture, and a strip mesh covers the sweep's lat/lon bounds. A fragment
 * shader turns each pixel's lon/lat back into a gate and a radial, samples the byte and colors it
 * through a table chosen by product type and palette. setFrame and the setters only change fields;
 * render then does the deferred texture upload, mesh rebuild and draw inside the GL context, with
 * uploaded textures kept in a keyed LRU ring so a revisited frame skips its upload. initialize
 * must run before render draws anything, and contextLost or deinitialize drop every GL handle but
 * keep the last frame's bytes for re-upload.
 */
package com.dorvevan.wiseweather

import android.opengl.GLES20
import android.opengl.GLES30
import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.CustomLayerRenderParameters
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Implements the map library's custom-layer callbacks. initialize builds the program and a first
 * texture, render draws each frame, and contextLost and deinitialize discard GL handles. The
 * public setters and setFrame only stage values in plain fields, which render reads the next time
 * it runs.
 */
class Level2CustomLayerHost : CustomLayerHost {
    /**
     * Cache record for one uploaded frame texture. The gate and radial counts are stored so that a
     * ring hit is used only when the new frame's grid has the same width and height as the
     * uploaded one.
     */
    private data class TextureEntry(
        val textureId: Int,
        val numGates: Int,
        val numRadials: Int
    )

    /**
     * Shader sources in the attribute/varying GLSL style, compiled by initialize each time a GL
     * context is set up.
     */
    companion object {
        /**
         * Passes each vertex's precomputed world position through uMatrix and forwards its lon/lat
         * pair unchanged in vLatLon. The rasterizer therefore interpolates geographic coordinates
         * linearly across each triangle, and the fragment shader does all radar geometry per
         * pixel. vLatLon is declared highp so that fractions of a degree keep their precision on
         * GPUs whose mediump is 16-bit.
         */
        private const val VERTEX_SHADER = """
            attribute vec2 aPos;
            attribute vec2 aUv;
            uniform mat4 uMatrix;
            varying highp vec2 vLatLon;
            void main() {
              gl_Position = uMatrix * vec4(aPos, 0.0, 1.0);
              vLatLon = aUv;
            }
        """

        /**
         * For each pixel the shader applies the optional vertical clip, then converts lon/lat to
         * east/north meters from the site. This uses a flat approximation scaled by the cosine of
         * site latitude and a 6,371,000 m Earth radius, giving ground range and a
         * clockwise-from-north azimuth from atan(east, north). Slant range assumes a fixed 0.5
         * degree beam elevation. Range picks a gate column and azimuth a radial row, and the red
         * byte is decoded and colored by product type. Each palette function walks thresholds
         * upward and rampColor blends linearly within a band; values below the first threshold are
         * transparent.
         */
        private const val FRAGMENT_SHADER = """
            precision highp float;
            uniform float uOpacity;
            uniform float uPalette;
            uniform float uVelocityPalette;
            uniform float uMinDbz;
            uniform float uMaxDbz;
            uniform float uProductType;
            uniform float uScale;
            uniform float uOffset;
            uniform float uNyquistCms;
            uniform float uSiteLat;
            uniform float uSiteLon;
            uniform float uFirstGate;
            uniform float uGateSpacing;
            uniform float uNumGates;
            uniform float uNumRadials;
            uniform float uFirstAzimuth;
            uniform float uClipYMin;
            uniform float uClipYMax;
            uniform float uClipEnabled;
            uniform float uViewportHeight;
            uniform sampler2D uTexture;
            varying highp vec2 vLatLon;

            const float PI = 3.14159265;

            vec4 rampColor(float dbz, float lo, float hi, vec3 c0, vec3 c1) {
              float t = clamp((dbz - lo) / max(hi - lo, 0.0001), 0.0, 1.0);
              return vec4(mix(c0, c1, t), uOpacity);
            }

            vec4 classicColor(float dbz) {
              if (dbz < -5.0)  return vec4(0.0);
              if (dbz < 0.0)   return rampColor(dbz, -5.0, 0.0, vec3(0.412, 0.310, 0.412), vec3(0.004, 0.953, 0.969));
              if (dbz < 3.5)   return rampColor(dbz, 0.0, 3.5, vec3(0.004, 0.953, 0.969), vec3(0.059, 0.765, 0.749));
              if (dbz < 12.5)  return rampColor(dbz, 3.5, 12.5, vec3(0.059, 0.765, 0.749), vec3(0.027, 0.596, 1.000));
              if (dbz < 14.5)  return rampColor(dbz, 12.5, 14.5, vec3(0.027, 0.596, 1.000), vec3(0.145, 0.882, 0.490));
              if (dbz < 20.0)  return rampColor(dbz, 14.5, 20.0, vec3(0.145, 0.882, 0.490), vec3(0.102, 0.733, 0.353));
              if (dbz < 30.0)  return rampColor(dbz, 20.0, 30.0, vec3(0.102, 0.733, 0.353), vec3(0.031, 0.471, 0.106));
              if (dbz < 34.0)  return rampColor(dbz, 30.0, 34.0, vec3(0.031, 0.471, 0.106), vec3(0.502, 0.686, 0.075));
              if (dbz < 35.0)  return rampColor(dbz, 34.0, 35.0, vec3(0.502, 0.686, 0.075), vec3(1.000, 0.969, 0.110));
              if (dbz < 40.0)  return rampColor(dbz, 35.0, 40.0, vec3(1.000, 0.969, 0.110), vec3(1.000, 0.616, 0.000));
              if (dbz < 44.5)  return rampColor(dbz, 40.0, 44.5, vec3(1.000, 0.616, 0.000), vec3(1.000, 0.000, 0.000));
              if (dbz < 50.0)  return rampColor(dbz, 44.5, 50.0, vec3(1.000, 0.000, 0.000), vec3(0.765, 0.000, 0.000));
              if (dbz < 54.0)  return rampColor(dbz, 50.0, 54.0, vec3(0.765, 0.000, 0.000), vec3(0.604, 0.000, 0.000));
              if (dbz < 54.5)  return rampColor(dbz, 54.0, 54.5, vec3(0.604, 0.000, 0.000), vec3(0.706, 0.000, 0.706));
              if (dbz < 60.5)  return rampColor(dbz, 54.5, 60.5, vec3(0.706, 0.000, 0.706), vec3(0.992, 0.459, 0.953));
              if (dbz < 66.0)  return rampColor(dbz, 60.5, 66.0, vec3(0.992, 0.459, 0.953), vec3(0.114, 0.118, 0.114));
              if (dbz < 80.0)  return rampColor(dbz, 66.0, 80.0, vec3(0.114, 0.118, 0.114), vec3(0.557, 0.557, 0.557));
              if (dbz < 94.0)  return rampColor(dbz, 80.0, 94.0, vec3(0.557, 0.557, 0.557), vec3(0.996, 0.996, 0.996));
              if (dbz < 100.0) return rampColor(dbz, 94.0, 100.0, vec3(0.996, 0.996, 0.996), vec3(1.000, 1.000, 1.000));
              return vec4(1.0, 1.0, 1.0, uOpacity);
            }

            vec4 style1Color(float dbz) {
              if (dbz < -28.0) return vec4(0.0);
              if (dbz < -25.0) return vec4(0.800, 1.000, 1.000, uOpacity);
              if (dbz < -20.0) return vec4(0.800, 0.600, 0.800, uOpacity);
              if (dbz < -15.0) return vec4(0.600, 0.400, 0.600, uOpacity);
              if (dbz < -10.0) return vec4(0.400, 0.200, 0.400, uOpacity);
              if (dbz < -5.0)  return vec4(0.800, 0.800, 0.600, uOpacity);
              if (dbz < 0.0)   return vec4(0.600, 0.600, 0.400, uOpacity);
              if (dbz < 5.0)   return vec4(0.400, 0.400, 0.200, uOpacity);
              if (dbz < 10.0)  return vec4(0.400, 1.000, 1.000, uOpacity);
              if (dbz < 15.0)  return vec4(0.200, 0.600, 1.000, uOpacity);
              if (dbz < 20.0)  return vec4(0.000, 0.000, 1.000, uOpacity);
              if (dbz < 25.0)  return vec4(0.000, 1.000, 0.000, uOpacity);
              if (dbz < 30.0)  return vec4(0.000, 0.800, 0.000, uOpacity);
              if (dbz < 35.0)  return vec4(0.000, 0.600, 0.000, uOpacity);
              if (dbz < 40.0)  return vec4(1.000, 1.000, 0.000, uOpacity);
              if (dbz < 45.0)  return vec4(1.000, 0.800, 0.000, uOpacity);
              if (dbz < 50.0)  return vec4(1.000, 0.408, 0.000, uOpacity);
              if (dbz < 55.0)  return vec4(1.000, 0.000, 0.000, uOpacity);
              if (dbz < 60.0)  return vec4(0.800, 0.200, 0.000, uOpacity);
              if (dbz < 65.0)  return vec4(0.600, 0.000, 0.000, uOpacity);
              if (dbz < 70.0)  return vec4(1.000, 0.000, 1.000, uOpacity);
              if (dbz < 75.0)  return vec4(0.600, 0.200, 0.800, uOpacity);
              return vec4(1.0, 1.0, 1.0, uOpacity);
            }

            vec4 style2Color(float dbz) {
              if (dbz < 0.0)   return vec4(0.0);
              if (dbz < 2.5)   return rampColor(dbz, 0.0, 2.5, vec3(0.941, 0.973, 1.000), vec3(0.706, 0.863, 0.902));
              if (dbz < 7.5)   return rampColor(dbz, 2.5, 7.5, vec3(0.706, 0.863, 0.902), vec3(0.271, 0.718, 0.259));
              if (dbz < 12.5)  return rampColor(dbz, 7.5, 12.5, vec3(0.271, 0.718, 0.259), vec3(0.220, 0.608, 0.243));
              if (dbz < 17.5)  return rampColor(dbz, 12.5, 17.5, vec3(0.220, 0.608, 0.243), vec3(0.122, 0.435, 0.141));
              if (dbz < 22.5)  return rampColor(dbz, 17.5, 22.5, vec3(0.122, 0.435, 0.141), vec3(0.059, 0.337, 0.047));
              if (dbz < 27.5)  return rampColor(dbz, 22.5, 27.5, vec3(0.059, 0.337, 0.047), vec3(0.004, 0.212, 0.000));
              if (dbz < 32.5)  return rampColor(dbz, 27.5, 32.5, vec3(0.004, 0.212, 0.000), vec3(1.000, 0.973, 0.008));
              if (dbz < 37.5)  return rampColor(dbz, 32.5, 37.5, vec3(1.000, 0.973, 0.008), vec3(1.000, 0.541, 0.008));
              if (dbz < 42.5)  return rampColor(dbz, 37.5, 42.5, vec3(1.000, 0.541, 0.008), vec3(1.000, 0.114, 0.012));
              if (dbz < 47.5)  return rampColor(dbz, 42.5, 47.5, vec3(1.000, 0.114, 0.012), vec3(0.486, 0.012, 0.012));
              if (dbz < 52.5)  return rampColor(dbz, 47.5, 52.5, vec3(0.486, 0.012, 0.012), vec3(0.643, 0.016, 0.612));
              if (dbz < 57.5)  return rampColor(dbz, 52.5, 57.5, vec3(0.643, 0.016, 0.612), vec3(1.000, 0.353, 1.000));
              if (dbz < 62.5)  return rampColor(dbz, 57.5, 62.5, vec3(1.000, 0.353, 1.000), vec3(1.000, 0.322, 1.000));
              if (dbz < 67.5)  return rampColor(dbz, 62.5, 67.5, vec3(1.000, 0.322, 1.000), vec3(1.000, 0.478, 1.000));
              if (dbz < 72.5)  return rampColor(dbz, 67.5, 72.5, vec3(1.000, 0.478, 1.000), vec3(1.000, 0.741, 1.000));
              if (dbz < 77.5)  return rampColor(dbz, 72.5, 77.5, vec3(1.000, 0.741, 1.000), vec3(1.000, 0.925, 1.000));
              if (dbz < 82.5)  return rampColor(dbz, 77.5, 82.5, vec3(1.000, 0.925, 1.000), vec3(1.000, 0.925, 1.000));
              return vec4(1.0, 0.925, 1.0, uOpacity);
            }

            vec4 style3Color(float dbz) {
              if (dbz < -5.0)  return vec4(0.0);
              if (dbz < 5.0)   return vec4(0.239, 0.012, 0.306, uOpacity);
              if (dbz < 17.5)  return vec4(0.255, 0.255, 0.255, uOpacity);
              if (dbz < 22.5)  return vec4(0.667, 0.667, 0.667, uOpacity);
              if (dbz < 32.5)  return vec4(0.043, 0.933, 0.086, uOpacity);
              if (dbz < 37.5)  return vec4(0.024, 0.584, 0.055, uOpacity);
              if (dbz < 42.5)  return vec4(1.000, 1.000, 0.000, uOpacity);
              if (dbz < 48.5)  return vec4(1.000, 0.800, 0.000, uOpacity);
              if (dbz < 51.5)  return vec4(1.000, 0.502, 0.000, uOpacity);
              if (dbz < 58.5)  return vec4(1.000, 0.000, 0.000, uOpacity);
              if (dbz < 61.5)  return vec4(0.451, 0.000, 0.000, uOpacity);
              if (dbz < 66.5)  return vec4(0.435, 0.000, 0.286, uOpacity);
              if (dbz < 75.0)  return vec4(0.702, 0.341, 0.945, uOpacity);
              if (dbz < 85.0)  return vec4(1.000, 1.000, 1.000, uOpacity);
              return vec4(0.0, 0.0, 0.0, uOpacity);
            }

            vec4 awips2Color(float dbz) {
              if (dbz < -30.0) return vec4(0.0);
              if (dbz < -20.0) return rampColor(dbz, -30.0, -20.0, vec3(0.455, 0.306, 0.678), vec3(0.588, 0.588, 0.322));
              if (dbz < -10.0) return rampColor(dbz, -20.0, -10.0, vec3(0.588, 0.588, 0.322), vec3(0.800, 0.816, 0.686));
              if (dbz < 0.0)   return rampColor(dbz, -10.0, 0.0, vec3(0.800, 0.816, 0.686), vec3(0.263, 0.369, 0.627));
              if (dbz < 15.0)  return rampColor(dbz, 0.0, 15.0, vec3(0.263, 0.369, 0.627), vec3(0.416, 0.816, 0.894));
              if (dbz < 20.0)  return rampColor(dbz, 15.0, 20.0, vec3(0.416, 0.816, 0.894), vec3(0.078, 0.902, 0.078));
              if (dbz < 34.0)  return rampColor(dbz, 20.0, 34.0, vec3(0.078, 0.902, 0.078), vec3(0.039, 0.314, 0.0));
              if (dbz < 40.0)  return rampColor(dbz, 34.0, 40.0, vec3(0.039, 0.314, 0.0), vec3(1.0, 0.882, 0.0));
              if (dbz < 45.0)  return rampColor(dbz, 40.0, 45.0, vec3(1.0, 0.882, 0.0), vec3(1.0, 0.502, 0.0));
              if (dbz < 50.0)  return rampColor(dbz, 45.0, 50.0, vec3(1.0, 0.502, 0.0), vec3(1.0, 0.0, 0.0));
              if (dbz < 55.0)  return rampColor(dbz, 50.0, 55.0, vec3(1.0, 0.0, 0.0), vec3(0.0, 0.0, 0.0));
              if (dbz < 60.0)  return rampColor(dbz, 55.0, 60.0, vec3(0.0, 0.0, 0.0), vec3(1.0, 1.0, 1.0));
              if (dbz < 65.0)  return rampColor(dbz, 60.0, 65.0, vec3(1.0, 1.0, 1.0), vec3(1.0, 0.573, 1.0));
              if (dbz < 70.0)  return rampColor(dbz, 65.0, 70.0, vec3(1.0, 0.459, 1.0), vec3(0.882, 0.043, 0.890));
              if (dbz < 75.0)  return rampColor(dbz, 70.0, 75.0, vec3(0.698, 0.0, 1.0), vec3(0.388, 0.0, 0.839));
              if (dbz < 80.0)  return rampColor(dbz, 75.0, 80.0, vec3(0.020, 0.925, 0.941), vec3(0.004, 0.125, 0.125));
              return vec4(0.0, 0.0, 0.0, uOpacity);
            }

            vec4 pivotalColor(float dbz) {
              if (dbz < 10.0)  return vec4(0.0);
              if (dbz < 12.5)  return rampColor(dbz, 10.0, 12.5, vec3(0.847, 0.886, 0.953), vec3(0.694, 0.773, 0.902));
              if (dbz < 17.5)  return rampColor(dbz, 12.5, 17.5, vec3(0.694, 0.773, 0.902), vec3(0.384, 0.541, 0.804));
              if (dbz < 22.5)  return rampColor(dbz, 17.5, 22.5, vec3(0.384, 0.541, 0.804), vec3(0.078, 0.314, 0.706));
              if (dbz < 27.5)  return rampColor(dbz, 22.5, 27.5, vec3(0.078, 0.314, 0.706), vec3(0.059, 0.314, 0.373));
              if (dbz < 32.5)  return rampColor(dbz, 27.5, 32.5, vec3(0.259, 0.459, 0.427), vec3(0.463, 0.604, 0.486));
              if (dbz < 37.5)  return rampColor(dbz, 32.5, 37.5, vec3(0.463, 0.604, 0.486), vec3(0.663, 0.753, 0.541));
              if (dbz < 42.5)  return rampColor(dbz, 37.5, 42.5, vec3(1.0, 0.953, 0.443), vec3(0.965, 0.827, 0.353));
              if (dbz < 47.5)  return rampColor(dbz, 42.5, 47.5, vec3(0.929, 0.702, 0.267), vec3(0.859, 0.329, 0.0));
              if (dbz < 52.5)  return rampColor(dbz, 47.5, 52.5, vec3(0.824, 0.0, 0.0), vec3(0.631, 0.008, 0.020));
              if (dbz < 57.5)  return rampColor(dbz, 52.5, 57.5, vec3(0.631, 0.008, 0.020), vec3(0.463, 0.012, 0.039));
              if (dbz < 62.5)  return rampColor(dbz, 57.5, 62.5, vec3(0.463, 0.012, 0.039), vec3(0.627, 0.216, 0.686));
              if (dbz < 67.5)  return rampColor(dbz, 62.5, 67.5, vec3(0.506, 0.145, 0.631), vec3(0.380, 0.071, 0.576));
              if (dbz < 70.0)  return rampColor(dbz, 67.5, 70.0, vec3(0.510, 0.510, 0.510), vec3(0.706, 0.706, 0.706));
              return vec4(0.902, 0.902, 0.902, uOpacity);
            }

            vec4 wundergroundColor(float dbz) {
              if (dbz < 10.0)  return vec4(0.0);
              if (dbz < 15.0)  return rampColor(dbz, 10.0, 15.0, vec3(0.0, 0.882, 0.510), vec3(0.0, 0.784, 0.333));
              if (dbz < 25.0)  return rampColor(dbz, 15.0, 25.0, vec3(0.0, 0.784, 0.333), vec3(0.0, 0.373, 0.176));
              if (dbz < 30.0)  return rampColor(dbz, 25.0, 30.0, vec3(0.0, 0.373, 0.176), vec3(1.0, 0.922, 0.0));
              if (dbz < 40.0)  return rampColor(dbz, 30.0, 40.0, vec3(1.0, 0.922, 0.0), vec3(0.980, 0.549, 0.0));
              if (dbz < 50.0)  return rampColor(dbz, 40.0, 50.0, vec3(1.0, 0.549, 0.157), vec3(0.902, 0.0, 0.0));
              if (dbz < 60.0)  return rampColor(dbz, 50.0, 60.0, vec3(0.902, 0.0, 0.0), vec3(0.510, 0.0, 0.0));
              if (dbz < 65.0)  return rampColor(dbz, 60.0, 65.0, vec3(0.510, 0.0, 0.0), vec3(0.314, 0.0, 0.0));
              if (dbz < 70.0)  return rampColor(dbz, 65.0, 70.0, vec3(0.314, 0.0, 0.0), vec3(0.749, 0.165, 0.498));
              if (dbz < 80.0)  return rampColor(dbz, 70.0, 80.0, vec3(0.749, 0.165, 0.498), vec3(1.0, 0.333, 1.0));
              if (dbz < 90.0)  return rampColor(dbz, 80.0, 90.0, vec3(1.0, 0.478, 1.0), vec3(1.0, 0.702, 1.0));
              return vec4(1.0, 0.851, 1.0, uOpacity);
            }

            vec4 nsslColor(float dbz) {
              if (dbz < -15.0) return vec4(0.0);
              if (dbz < -5.0)  return vec4(0.0);
              if (dbz < 5.0)   return rampColor(dbz, -5.0, 5.0, vec3(0.239, 0.012, 0.306), vec3(0.216, 0.216, 0.216));
              if (dbz < 15.0)  return rampColor(dbz, 5.0, 15.0, vec3(0.216, 0.216, 0.216), vec3(0.588, 0.588, 0.588));
              if (dbz < 20.0)  return rampColor(dbz, 15.0, 20.0, vec3(0.588, 0.588, 0.588), vec3(0.408, 0.953, 0.380));
              if (dbz < 25.0)  return rampColor(dbz, 20.0, 25.0, vec3(0.408, 0.953, 0.380), vec3(0.141, 0.749, 0.161));
              if (dbz < 32.5)  return rampColor(dbz, 25.0, 32.5, vec3(0.141, 0.749, 0.161), vec3(0.0, 0.431, 0.0));
              if (dbz < 37.5)  return rampColor(dbz, 32.5, 37.5, vec3(0.0, 0.431, 0.0), vec3(1.0, 1.0, 0.0));
              if (dbz < 48.5)  return rampColor(dbz, 37.5, 48.5, vec3(1.0, 1.0, 0.0), vec3(1.0, 0.569, 0.0));
              if (dbz < 51.5)  return rampColor(dbz, 48.5, 51.5, vec3(1.0, 0.569, 0.0), vec3(1.0, 0.0, 0.0));
              if (dbz < 57.5)  return rampColor(dbz, 51.5, 57.5, vec3(1.0, 0.0, 0.0), vec3(0.588, 0.0, 0.0));
              if (dbz < 62.5)  return rampColor(dbz, 57.5, 62.5, vec3(0.588, 0.0, 0.0), vec3(0.533, 0.0, 0.510));
              if (dbz < 72.5)  return rampColor(dbz, 62.5, 72.5, vec3(0.533, 0.0, 0.510), vec3(0.016, 0.788, 0.788));
              if (dbz < 77.5)  return rampColor(dbz, 72.5, 77.5, vec3(0.016, 0.788, 0.788), vec3(1.0, 1.0, 1.0));
              if (dbz < 85.0)  return rampColor(dbz, 77.5, 85.0, vec3(1.0, 1.0, 1.0), vec3(0.0, 0.0, 0.0));
              return vec4(0.0, 0.0, 0.0, uOpacity);
            }

            vec4 rainbowColor(float dbz) {
              if (dbz < -30.0) return vec4(0.0);
              if (dbz < -10.0) return rampColor(dbz, -30.0, -10.0, vec3(0.945, 0.945, 0.945), vec3(0.255, 0.255, 0.255));
              if (dbz < -5.0)  return rampColor(dbz, -10.0, -5.0, vec3(0.255, 0.255, 0.255), vec3(0.145, 0.224, 0.235));
              if (dbz < 5.0)   return rampColor(dbz, -5.0, 5.0, vec3(0.145, 0.224, 0.235), vec3(0.192, 0.412, 0.478));
              if (dbz < 10.0)  return rampColor(dbz, 5.0, 10.0, vec3(0.192, 0.412, 0.478), vec3(0.322, 0.565, 0.659));
              if (dbz < 20.0)  return rampColor(dbz, 10.0, 20.0, vec3(0.322, 0.565, 0.659), vec3(0.506, 0.816, 0.867));
              if (dbz < 25.0)  return rampColor(dbz, 20.0, 25.0, vec3(0.506, 0.816, 0.867), vec3(0.145, 0.639, 0.196));
              if (dbz < 35.0)  return rampColor(dbz, 25.0, 35.0, vec3(0.145, 0.639, 0.196), vec3(0.098, 0.420, 0.059));
              if (dbz < 40.0)  return rampColor(dbz, 35.0, 40.0, vec3(0.098, 0.420, 0.059), vec3(0.922, 0.808, 0.106));
              if (dbz < 45.0)  return rampColor(dbz, 40.0, 45.0, vec3(0.922, 0.808, 0.106), vec3(0.965, 0.443, 0.008));
              if (dbz < 50.0)  return rampColor(dbz, 45.0, 50.0, vec3(0.965, 0.443, 0.008), vec3(0.906, 0.0, 0.133));
              if (dbz < 58.0)  return rampColor(dbz, 50.0, 58.0, vec3(0.906, 0.0, 0.133), vec3(0.529, 0.0, 0.0));
              if (dbz < 60.0)  return rampColor(dbz, 58.0, 60.0, vec3(0.529, 0.0, 0.0), vec3(0.937, 0.937, 0.937));
              if (dbz < 65.0)  return rampColor(dbz, 60.0, 65.0, vec3(0.937, 0.937, 0.937), vec3(0.898, 0.133, 0.839));
              if (dbz < 70.0)  return rampColor(dbz, 65.0, 70.0, vec3(0.898, 0.133, 0.839), vec3(0.275, 0.008, 0.682));
              if (dbz < 78.0)  return rampColor(dbz, 70.0, 78.0, vec3(0.275, 0.008, 0.682), vec3(0.102, 0.035, 0.416));
              return vec4(0.102, 0.035, 0.416, uOpacity);
            }

            vec4 tealColor(float dbz) {
              if (dbz < 0.0)   return vec4(0.0);
              if (dbz < 4.0)   return rampColor(dbz, 0.0, 4.0, vec3(0.843, 0.980, 0.973), vec3(0.055, 0.922, 0.063));
              if (dbz < 12.0)  return rampColor(dbz, 4.0, 12.0, vec3(0.055, 0.922, 0.063), vec3(0.059, 0.678, 0.063));
              if (dbz < 20.0)  return rampColor(dbz, 12.0, 20.0, vec3(0.059, 0.678, 0.063), vec3(0.059, 0.431, 0.059));
              if (dbz < 28.0)  return rampColor(dbz, 20.0, 28.0, vec3(0.059, 0.431, 0.059), vec3(0.031, 0.200, 0.027));
              if (dbz < 32.0)  return rampColor(dbz, 28.0, 32.0, vec3(0.031, 0.200, 0.027), vec3(0.922, 0.922, 0.055));
              if (dbz < 42.0)  return rampColor(dbz, 32.0, 42.0, vec3(0.922, 0.922, 0.055), vec3(0.925, 0.059, 0.059));
              if (dbz < 52.0)  return rampColor(dbz, 42.0, 52.0, vec3(0.925, 0.059, 0.059), vec3(0.314, 0.055, 0.059));
              if (dbz < 57.0)  return rampColor(dbz, 52.0, 57.0, vec3(0.314, 0.055, 0.059), vec3(0.192, 0.075, 0.584));
              if (dbz < 62.0)  return rampColor(dbz, 57.0, 62.0, vec3(0.192, 0.075, 0.584), vec3(0.059, 0.055, 0.859));
              if (dbz < 69.0)  return rampColor(dbz, 62.0, 69.0, vec3(0.059, 0.055, 0.859), vec3(0.306, 0.0, 0.325));
              if (dbz < 73.0)  return rampColor(dbz, 69.0, 73.0, vec3(0.306, 0.0, 0.325), vec3(0.553, 0.0, 0.498));
              if (dbz < 80.0)  return rampColor(dbz, 73.0, 80.0, vec3(0.553, 0.0, 0.498), vec3(1.0, 0.0, 0.996));
              if (dbz < 90.0)  return rampColor(dbz, 80.0, 90.0, vec3(1.0, 0.0, 0.996), vec3(0.922, 0.922, 0.922));
              return vec4(0.922, 0.922, 0.922, uOpacity);
            }

            vec4 paletteColor(float dbz) {
              if (uPalette < 0.5) return classicColor(dbz);
              if (uPalette < 1.5) return style1Color(dbz);
              if (uPalette < 2.5) return style2Color(dbz);
              if (uPalette < 3.5) return style3Color(dbz);
              if (uPalette < 4.5) return awips2Color(dbz);
              if (uPalette < 5.5) return pivotalColor(dbz);
              if (uPalette < 6.5) return wundergroundColor(dbz);
              if (uPalette < 7.5) return nsslColor(dbz);
              if (uPalette < 8.5) return rainbowColor(dbz);
              if (uPalette < 9.5) return tealColor(dbz);
              return classicColor(dbz);
            }

            vec4 defaultVelocityColor(float ms) {
              float mph = ms * 2.23694;
              if (mph < -160.0) return vec4(0.980, 0.651, 0.949, uOpacity);
              if (mph < -140.0) return rampColor(mph, -160.0, -140.0, vec3(0.980, 0.651, 0.949), vec3(0.784, 0.004, 0.545));
              if (mph < -125.0) return rampColor(mph, -140.0, -125.0, vec3(0.784, 0.004, 0.545), vec3(0.467, 0.016, 0.588));
              if (mph < -110.0) return rampColor(mph, -125.0, -110.0, vec3(0.467, 0.016, 0.588), vec3(0.259, 0.016, 0.600));
              if (mph < -95.0) return rampColor(mph, -110.0, -95.0, vec3(0.259, 0.016, 0.600), vec3(0.114, 0.239, 0.675));
              if (mph < -80.0) return rampColor(mph, -95.0, -80.0, vec3(0.114, 0.239, 0.675), vec3(0.180, 0.808, 0.867));
              if (mph < -65.0) return rampColor(mph, -80.0, -65.0, vec3(0.180, 0.808, 0.867), vec3(0.475, 0.910, 0.922));
              if (mph < -50.0) return rampColor(mph, -65.0, -50.0, vec3(0.475, 0.910, 0.922), vec3(0.584, 0.949, 0.765));
              if (mph < -35.0) return rampColor(mph, -50.0, -35.0, vec3(0.584, 0.949, 0.765), vec3(0.110, 0.906, 0.122));
              if (mph < -20.0) return rampColor(mph, -35.0, -20.0, vec3(0.110, 0.906, 0.122), vec3(0.012, 0.655, 0.012));
              if (mph < -5.0) return rampColor(mph, -20.0, -5.0, vec3(0.012, 0.655, 0.012), vec3(0.020, 0.424, 0.012));
              if (mph < 5.0) return rampColor(mph, -5.0, 5.0, vec3(0.020, 0.424, 0.012), vec3(0.541, 0.463, 0.467));
              if (mph < 20.0) return rampColor(mph, 5.0, 20.0, vec3(0.541, 0.463, 0.467), vec3(0.514, 0.325, 0.369));
              if (mph < 35.0) return rampColor(mph, 20.0, 35.0, vec3(0.514, 0.325, 0.369), vec3(0.545, 0.000, 0.000));
              if (mph < 50.0) return rampColor(mph, 35.0, 50.0, vec3(0.545, 0.000, 0.000), vec3(0.820, 0.000, 0.000));
              if (mph < 65.0) return rampColor(mph, 50.0, 65.0, vec3(0.820, 0.000, 0.000), vec3(0.976, 0.310, 0.463));
              if (mph < 80.0) return rampColor(mph, 65.0, 80.0, vec3(0.976, 0.310, 0.463), vec3(1.000, 0.651, 0.780));
              if (mph < 95.0) return rampColor(mph, 80.0, 95.0, vec3(1.000, 0.651, 0.780), vec3(1.000, 0.835, 0.569));
              if (mph < 110.0) return rampColor(mph, 95.0, 110.0, vec3(1.000, 0.835, 0.569), vec3(0.996, 0.620, 0.376));
              if (mph < 125.0) return rampColor(mph, 110.0, 125.0, vec3(0.996, 0.620, 0.376), vec3(0.886, 0.439, 0.255));
              if (mph < 140.0) return rampColor(mph, 125.0, 140.0, vec3(0.886, 0.439, 0.255), vec3(0.698, 0.278, 0.161));
              if (mph < 160.0) return rampColor(mph, 140.0, 160.0, vec3(0.698, 0.278, 0.161), vec3(0.451, 0.161, 0.094));
              return vec4(0.451, 0.161, 0.094, uOpacity);
            }

            vec4 awipsVelocityColor(float ms) {
              float mph = ms * 2.23694;
              if (mph < -160.0) return vec4(1.000, 1.000, 1.000, uOpacity);
              if (mph < -140.0) return rampColor(mph, -160.0, -140.0, vec3(1.000, 1.000, 1.000), vec3(1.000, 1.000, 0.000));
              if (mph < -130.0) return rampColor(mph, -140.0, -130.0, vec3(1.000, 1.000, 0.000), vec3(1.000, 0.878, 0.000));
              if (mph < -120.0) return rampColor(mph, -130.0, -120.0, vec3(1.000, 0.878, 0.000), vec3(1.000, 0.753, 0.000));
              if (mph < -110.0) return rampColor(mph, -120.0, -110.0, vec3(1.000, 0.753, 0.000), vec3(1.000, 0.627, 0.000));
              if (mph < -100.0) return rampColor(mph, -110.0, -100.0, vec3(1.000, 0.627, 0.000), vec3(1.000, 0.502, 0.000));
              if (mph < -90.0) return rampColor(mph, -100.0, -90.0, vec3(1.000, 0.502, 0.000), vec3(1.000, 0.376, 0.000));
              if (mph < -80.0) return rampColor(mph, -90.0, -80.0, vec3(1.000, 0.376, 0.000), vec3(1.000, 0.251, 0.000));
              if (mph < -70.0) return rampColor(mph, -80.0, -70.0, vec3(1.000, 0.251, 0.000), vec3(1.000, 0.000, 0.000));
              if (mph < -60.0) return rampColor(mph, -70.0, -60.0, vec3(1.000, 0.000, 0.000), vec3(0.878, 0.000, 0.000));
              if (mph < -50.0) return rampColor(mph, -60.0, -50.0, vec3(0.878, 0.000, 0.000), vec3(0.753, 0.000, 0.000));
              if (mph < -40.0) return rampColor(mph, -50.0, -40.0, vec3(0.753, 0.000, 0.000), vec3(0.627, 0.000, 0.000));
              if (mph < -30.0) return rampColor(mph, -40.0, -30.0, vec3(0.627, 0.000, 0.000), vec3(0.502, 0.000, 0.000));
              if (mph < -20.0) return rampColor(mph, -30.0, -20.0, vec3(0.502, 0.000, 0.000), vec3(0.376, 0.000, 0.000));
              if (mph < -10.0) return rampColor(mph, -20.0, -10.0, vec3(0.376, 0.000, 0.000), vec3(0.251, 0.000, 0.000));
              if (mph < 0.0) return rampColor(mph, -10.0, 0.0, vec3(0.251, 0.000, 0.000), vec3(0.824, 0.824, 0.824));
              if (mph < 10.0) return rampColor(mph, 0.0, 10.0, vec3(0.824, 0.824, 0.824), vec3(0.000, 0.251, 0.000));
              if (mph < 20.0) return rampColor(mph, 10.0, 20.0, vec3(0.000, 0.251, 0.000), vec3(0.000, 0.376, 0.000));
              if (mph < 30.0) return rampColor(mph, 20.0, 30.0, vec3(0.000, 0.376, 0.000), vec3(0.000, 0.502, 0.000));
              if (mph < 40.0) return rampColor(mph, 30.0, 40.0, vec3(0.000, 0.502, 0.000), vec3(0.000, 0.627, 0.000));
              if (mph < 50.0) return rampColor(mph, 40.0, 50.0, vec3(0.000, 0.627, 0.000), vec3(0.000, 0.753, 0.000));
              if (mph < 60.0) return rampColor(mph, 50.0, 60.0, vec3(0.000, 0.753, 0.000), vec3(0.000, 0.878, 0.000));
              if (mph < 70.0) return rampColor(mph, 60.0, 70.0, vec3(0.000, 0.878, 0.000), vec3(0.000, 1.000, 0.000));
              if (mph < 80.0) return rampColor(mph, 70.0, 80.0, vec3(0.000, 1.000, 0.000), vec3(0.000, 1.000, 0.251));
              if (mph < 90.0) return rampColor(mph, 80.0, 90.0, vec3(0.000, 1.000, 0.251), vec3(0.000, 1.000, 0.376));
              if (mph < 100.0) return rampColor(mph, 90.0, 100.0, vec3(0.000, 1.000, 0.376), vec3(0.000, 1.000, 0.502));
              if (mph < 110.0) return rampColor(mph, 100.0, 110.0, vec3(0.000, 1.000, 0.502), vec3(0.000, 1.000, 0.627));
              if (mph < 120.0) return rampColor(mph, 110.0, 120.0, vec3(0.000, 1.000, 0.627), vec3(0.000, 1.000, 0.753));
              if (mph < 130.0) return rampColor(mph, 120.0, 130.0, vec3(0.000, 1.000, 0.753), vec3(0.000, 1.000, 0.878));
              if (mph < 140.0) return rampColor(mph, 130.0, 140.0, vec3(0.000, 1.000, 0.878), vec3(0.000, 1.000, 1.000));
              if (mph < 160.0) return rampColor(mph, 140.0, 160.0, vec3(0.000, 1.000, 1.000), vec3(1.000, 1.000, 1.000));
              return vec4(1.0, 1.0, 1.0, uOpacity);
            }

            vec4 samVelocityColor(float ms) {
              float mph = ms * 2.23694;
              if (mph < -160.0) return vec4(1.000, 0.608, 0.855, uOpacity);
              if (mph < -140.0) return rampColor(mph, -160.0, -140.0, vec3(1.000, 0.608, 0.855), vec3(1.000, 0.078, 0.706));
              if (mph < -120.0) return rampColor(mph, -140.0, -120.0, vec3(1.000, 0.078, 0.706), vec3(0.980, 0.016, 0.510));
              if (mph < -100.0) return rampColor(mph, -120.0, -100.0, vec3(0.980, 0.016, 0.510), vec3(0.412, 0.008, 0.557));
              if (mph < -90.0) return rampColor(mph, -100.0, -90.0, vec3(0.412, 0.008, 0.557), vec3(0.098, 0.004, 0.557));
              if (mph < -70.0) return rampColor(mph, -90.0, -70.0, vec3(0.098, 0.004, 0.557), vec3(0.216, 0.886, 0.898));
              if (mph < -50.0) return rampColor(mph, -70.0, -50.0, vec3(0.216, 0.886, 0.898), vec3(0.706, 0.941, 0.953));
              if (mph < -40.0) return rampColor(mph, -50.0, -40.0, vec3(0.706, 0.941, 0.953), vec3(0.039, 0.973, 0.137));
              if (mph < -10.0) return rampColor(mph, -40.0, -10.0, vec3(0.039, 0.973, 0.137), vec3(0.282, 0.439, 0.278));
              if (mph < 0.0) return rampColor(mph, -10.0, 0.0, vec3(0.282, 0.439, 0.278), vec3(0.510, 0.416, 0.471));
              if (mph < 10.0) return rampColor(mph, 0.0, 10.0, vec3(0.510, 0.416, 0.471), vec3(0.412, 0.000, 0.000));
              if (mph < 40.0) return rampColor(mph, 10.0, 40.0, vec3(0.412, 0.000, 0.000), vec3(0.976, 0.227, 0.329));
              if (mph < 55.0) return rampColor(mph, 40.0, 55.0, vec3(0.976, 0.227, 0.329), vec3(1.000, 0.616, 0.808));
              if (mph < 60.0) return rampColor(mph, 55.0, 60.0, vec3(1.000, 0.616, 0.808), vec3(1.000, 0.902, 0.663));
              if (mph < 80.0) return rampColor(mph, 60.0, 80.0, vec3(1.000, 0.902, 0.663), vec3(0.996, 0.537, 0.314));
              if (mph < 120.0) return rampColor(mph, 80.0, 120.0, vec3(0.996, 0.537, 0.314), vec3(0.380, 0.024, 0.008));
              if (mph < 140.0) return rampColor(mph, 120.0, 140.0, vec3(0.380, 0.024, 0.008), vec3(0.235, 0.0, 0.0));
              if (mph < 160.0) return rampColor(mph, 140.0, 160.0, vec3(0.235, 0.0, 0.0), vec3(0.137, 0.0, 0.0));
              return vec4(0.137, 0.0, 0.0, uOpacity);
            }

            // Super-res base velocity (BV Updated Finale - Copy.pal).
            vec4 bvUpdatedVelocityColor(float ms) {
              float mph = ms * 2.23694;
              if (mph < -180.0) return vec4(0.922, 1.000, 0.922, uOpacity);
              if (mph < -120.0) return rampColor(mph, -180.0, -120.0, vec3(0.922, 1.000, 0.922), vec3(0.804, 1.000, 0.804));
              if (mph < -90.0) return rampColor(mph, -120.0, -90.0, vec3(0.804, 1.000, 0.804), vec3(0.725, 1.000, 0.725));
              if (mph < -80.0) return rampColor(mph, -90.0, -80.0, vec3(0.725, 1.000, 0.725), vec3(0.706, 1.000, 0.706));
              if (mph < -75.0) return rampColor(mph, -80.0, -75.0, vec3(0.706, 1.000, 0.706), vec3(0.686, 1.000, 0.686));
              if (mph < -70.0) return rampColor(mph, -75.0, -70.0, vec3(0.686, 1.000, 0.686), vec3(0.549, 1.000, 0.549));
              if (mph < -60.0) return rampColor(mph, -70.0, -60.0, vec3(0.549, 1.000, 0.549), vec3(0.294, 0.922, 0.333));
              if (mph < -55.0) return rampColor(mph, -60.0, -55.0, vec3(0.294, 0.922, 0.333), vec3(0.235, 0.882, 0.275));
              if (mph < -50.0) return rampColor(mph, -55.0, -50.0, vec3(0.235, 0.882, 0.275), vec3(0.000, 0.843, 0.208));
              if (mph < -30.0) return rampColor(mph, -50.0, -30.0, vec3(0.000, 0.843, 0.208), vec3(0.000, 0.549, 0.118));
              if (mph < -15.0) return rampColor(mph, -30.0, -15.0, vec3(0.000, 0.549, 0.118), vec3(0.000, 0.216, 0.020));
              if (mph < -3.0) return rampColor(mph, -15.0, -3.0, vec3(0.000, 0.216, 0.020), vec3(0.431, 0.431, 0.431));
              if (mph < 3.0) return vec4(0.431, 0.431, 0.431, uOpacity);
              if (mph < 15.0) return rampColor(mph, 3.0, 15.0, vec3(0.431, 0.431, 0.431), vec3(0.314, 0.031, 0.016));
              if (mph < 30.0) return rampColor(mph, 15.0, 30.0, vec3(0.314, 0.031, 0.016), vec3(0.635, 0.125, 0.082));
              if (mph < 45.0) return rampColor(mph, 30.0, 45.0, vec3(0.635, 0.125, 0.082), vec3(0.890, 0.059, 0.012));
              if (mph < 60.0) return rampColor(mph, 45.0, 60.0, vec3(0.890, 0.059, 0.012), vec3(0.929, 0.431, 0.412));
              if (mph < 90.0) return rampColor(mph, 60.0, 90.0, vec3(0.929, 0.431, 0.412), vec3(1.000, 0.682, 0.682));
              if (mph < 120.0) return rampColor(mph, 90.0, 120.0, vec3(1.000, 0.682, 0.682), vec3(1.000, 0.882, 0.882));
              if (mph < 180.0) return rampColor(mph, 120.0, 180.0, vec3(1.000, 0.882, 0.882), vec3(1.000, 0.882, 1.000));
              return vec4(1.000, 0.882, 1.000, uOpacity);
            }

            vec4 velColor(float ms) {
              if (uVelocityPalette > 2.5) return bvUpdatedVelocityColor(ms);
              if (uVelocityPalette > 1.5) return samVelocityColor(ms);
              if (uVelocityPalette > 0.5) return awipsVelocityColor(ms);
              return defaultVelocityColor(ms);
            }

            // AWIPS storm total precipitation (Storm-Total-Rainall.pal).
            vec4 stpColor(float inches) {
              if (inches <= 0.0) return vec4(0.0);
              if (inches < 0.01) return vec4(0.0);
              if (inches < 0.10) return rampColor(inches, 0.01, 0.10, vec3(0.596, 0.596, 0.596), vec3(0.545, 0.545, 0.545));
              if (inches < 0.25) return rampColor(inches, 0.10, 0.25, vec3(0.545, 0.545, 0.545), vec3(0.380, 0.380, 0.380));
              if (inches < 0.50) return rampColor(inches, 0.25, 0.50, vec3(0.302, 0.302, 0.302), vec3(0.165, 0.749, 0.733));
              if (inches < 1.00) return rampColor(inches, 0.50, 1.00, vec3(0.165, 0.749, 0.733), vec3(0.031, 0.553, 0.588));
              if (inches < 1.25) return rampColor(inches, 1.00, 1.25, vec3(0.031, 0.553, 0.588), vec3(0.082, 0.592, 0.490));
              if (inches < 1.50) return rampColor(inches, 1.25, 1.50, vec3(0.082, 0.592, 0.490), vec3(0.012, 0.796, 0.063));
              if (inches < 2.00) return rampColor(inches, 1.50, 2.00, vec3(0.012, 0.796, 0.063), vec3(0.039, 0.471, 0.020));
              if (inches < 2.25) return rampColor(inches, 2.00, 2.25, vec3(0.039, 0.471, 0.020), vec3(0.357, 0.255, 0.369));
              if (inches < 2.50) return rampColor(inches, 2.25, 2.50, vec3(0.357, 0.255, 0.369), vec3(0.765, 0.024, 0.773));
              if (inches < 3.00) return rampColor(inches, 2.50, 3.00, vec3(0.765, 0.024, 0.773), vec3(0.557, 0.129, 0.447));
              if (inches < 3.50) return rampColor(inches, 3.00, 3.50, vec3(0.557, 0.129, 0.447), vec3(0.373, 0.110, 0.565));
              if (inches < 4.00) return rampColor(inches, 3.50, 4.00, vec3(0.373, 0.110, 0.565), vec3(0.067, 0.000, 0.784));
              if (inches < 5.00) return rampColor(inches, 4.00, 5.00, vec3(0.067, 0.000, 0.784), vec3(0.098, 0.024, 0.514));
              if (inches < 5.50) return rampColor(inches, 5.00, 5.50, vec3(0.098, 0.024, 0.514), vec3(0.482, 0.412, 0.255));
              if (inches < 6.00) return rampColor(inches, 5.50, 6.00, vec3(0.482, 0.412, 0.255), vec3(0.737, 0.690, 0.055));
              if (inches < 8.00) return rampColor(inches, 6.00, 8.00, vec3(0.737, 0.690, 0.055), vec3(0.804, 0.545, 0.012));
              if (inches < 10.00) return rampColor(inches, 8.00, 10.00, vec3(0.804, 0.545, 0.012), vec3(0.808, 0.102, 0.004));
              if (inches < 12.00) return rampColor(inches, 10.00, 12.00, vec3(0.808, 0.102, 0.004), vec3(0.545, 0.043, 0.047));
              if (inches < 13.50) return rampColor(inches, 12.00, 13.50, vec3(0.545, 0.043, 0.047), vec3(0.675, 0.376, 0.376));
              if (inches < 15.00) return rampColor(inches, 13.50, 15.00, vec3(0.675, 0.376, 0.376), vec3(0.812, 0.780, 0.773));
              if (inches < 16.00) return rampColor(inches, 15.00, 16.00, vec3(0.812, 0.780, 0.773), vec3(0.573, 0.573, 0.573));
              return vec4(0.573, 0.573, 0.573, uOpacity);
            }

            vec4 ohpColor(float inches) {
              if (inches <= 0.0) return vec4(0.0);
              if (inches < 0.01) return vec4(0.0);
              if (inches < 0.25) return rampColor(inches, 0.01, 0.25, vec3(0.541, 0.541, 0.541), vec3(0.682, 0.682, 0.682));
              if (inches < 0.50) return rampColor(inches, 0.25, 0.50, vec3(0.682, 0.682, 0.682), vec3(0.490, 0.490, 0.490));
              if (inches < 0.75) return rampColor(inches, 0.50, 0.75, vec3(0.490, 0.490, 0.490), vec3(0.098, 0.890, 0.902));
              if (inches < 1.00) return rampColor(inches, 0.75, 1.00, vec3(0.098, 0.890, 0.902), vec3(0.020, 0.765, 0.733));
              if (inches < 1.25) return rampColor(inches, 1.00, 1.25, vec3(0.020, 0.765, 0.733), vec3(0.016, 0.918, 0.192));
              if (inches < 1.50) return rampColor(inches, 1.25, 1.50, vec3(0.016, 0.918, 0.192), vec3(0.102, 0.678, 0.102));
              if (inches < 1.75) return rampColor(inches, 1.50, 1.75, vec3(0.102, 0.678, 0.102), vec3(0.655, 0.204, 0.655));
              if (inches < 2.00) return rampColor(inches, 1.75, 2.00, vec3(0.655, 0.204, 0.655), vec3(0.788, 0.110, 0.722));
              if (inches < 2.25) return rampColor(inches, 2.00, 2.25, vec3(0.788, 0.110, 0.722), vec3(0.322, 0.086, 0.773));
              if (inches < 2.50) return rampColor(inches, 2.25, 2.50, vec3(0.322, 0.086, 0.773), vec3(0.157, 0.078, 0.776));
              if (inches < 2.75) return rampColor(inches, 2.50, 2.75, vec3(0.157, 0.078, 0.776), vec3(0.596, 0.490, 0.306));
              if (inches < 3.00) return rampColor(inches, 2.75, 3.00, vec3(0.596, 0.490, 0.306), vec3(1.000, 0.929, 0.012));
              if (inches < 3.25) return rampColor(inches, 3.00, 3.25, vec3(1.000, 0.929, 0.012), vec3(1.000, 0.773, 0.008));
              if (inches < 3.50) return rampColor(inches, 3.25, 3.50, vec3(1.000, 0.773, 0.008), vec3(1.000, 0.576, 0.000));
              if (inches < 3.75) return rampColor(inches, 3.50, 3.75, vec3(1.000, 0.576, 0.000), vec3(1.000, 0.267, 0.000));
              if (inches < 4.00) return rampColor(inches, 3.75, 4.00, vec3(1.000, 0.267, 0.000), vec3(0.957, 0.000, 0.000));
              return vec4(0.996, 0.988, 0.988, uOpacity);
            }

            // AWIPS correlation coefficient (AWIPS_RHO - Pat Sample.pal).
            vec4 ccColor(float cc) {
              if (cc < 0.0) return vec4(0.0);
              if (cc < 0.45) return vec4(0.059, 0.059, 0.549, uOpacity);
              if (cc < 0.60) return rampColor(cc, 0.45, 0.60, vec3(0.059, 0.059, 0.549), vec3(0.039, 0.039, 0.745));
              if (cc < 0.75) return rampColor(cc, 0.60, 0.75, vec3(0.039, 0.039, 0.745), vec3(0.471, 0.471, 1.000));
              if (cc < 0.80) return rampColor(cc, 0.75, 0.80, vec3(0.471, 0.471, 1.000), vec3(0.373, 0.961, 0.392));
              if (cc < 0.85) return rampColor(cc, 0.80, 0.85, vec3(0.373, 0.961, 0.392), vec3(0.529, 0.843, 0.039));
              if (cc < 0.90) return rampColor(cc, 0.85, 0.90, vec3(0.529, 0.843, 0.039), vec3(1.000, 1.000, 0.000));
              if (cc < 0.95) return rampColor(cc, 0.90, 0.95, vec3(1.000, 1.000, 0.000), vec3(1.000, 0.549, 0.000));
              if (cc < 0.97) return rampColor(cc, 0.95, 0.97, vec3(1.000, 0.549, 0.000), vec3(0.882, 0.012, 0.000));
              if (cc < 0.99) return rampColor(cc, 0.97, 0.99, vec3(0.882, 0.012, 0.000), vec3(0.545, 0.118, 0.302));
              if (cc < 1.00) return rampColor(cc, 0.99, 1.00, vec3(0.545, 0.118, 0.302), vec3(1.000, 0.706, 0.843));
              if (cc < 1.05) return rampColor(cc, 1.00, 1.05, vec3(1.000, 0.706, 0.843), vec3(0.643, 0.212, 0.588));
              return vec4(0.643, 0.212, 0.588, uOpacity);
            }

            float sampleEncoded(vec2 uv) {
              return texture2D(uTexture, clamp(uv, vec2(0.0), vec2(1.0))).r * 255.0;
            }

            void main() {
              if (uClipEnabled > 0.5) {
                float yTop = 1.0 - (gl_FragCoord.y / max(uViewportHeight, 1.0));
                if (yTop < uClipYMin || yTop >= uClipYMax) {
                  discard;
                }
              }
              float lon = vLatLon.x;
              float lat = vLatLon.y;
              float dLat = radians(lat - uSiteLat);
              float dLon = radians(lon - uSiteLon);
              float latRad = radians(uSiteLat);
              float east = dLon * cos(latRad) * 6371000.0;
              float north = dLat * 6371000.0;
              float groundRange = length(vec2(east, north));
              float azimuth = mod(degrees(atan(east, north)) + 360.0, 360.0);
              float el = 0.5 * (PI / 180.0);
              float slant = groundRange / max(cos(el), 0.001);
              float gate = (slant - uFirstGate) / max(uGateSpacing, 1.0);
              if (gate < 0.0 || gate >= uNumGates) {
                gl_FragColor = vec4(0.0);
                return;
              }
              float azimuthRelative = mod((azimuth - uFirstAzimuth) + 360.0, 360.0);
              float radialSpacing = 360.0 / max(uNumRadials, 1.0);
              float radial = floor(azimuthRelative / radialSpacing + 0.5);
              if (radial >= uNumRadials) radial -= uNumRadials;
              float encoded = sampleEncoded(vec2((gate + 0.5) / uNumGates, (radial + 0.5) / uNumRadials));
              if (encoded <= 0.5) {
                gl_FragColor = vec4(0.0);
                return;
              }
              if (uProductType > 0.5 && uProductType < 1.5 && encoded < 1.5) {
                gl_FragColor = vec4(0.627, 0.118, 0.902, uOpacity);
                return;
              }
              if (encoded < 1.5) {
                gl_FragColor = vec4(0.0);
                return;
              }
              float physical = (encoded - uOffset) / max(uScale, 0.0001);
              if (uProductType < 0.5) {
                if (physical < uMinDbz || physical > uMaxDbz) {
                  gl_FragColor = vec4(0.0);
                  return;
                }
                gl_FragColor = paletteColor(physical);
              } else if (uProductType > 3.5) {
                gl_FragColor = ccColor(physical);
              } else if (uProductType > 2.5) {
                gl_FragColor = ohpColor(physical);
              } else if (uProductType > 1.5) {
                gl_FragColor = stpColor(physical);
              } else {
                gl_FragColor = velColor(physical);
              }
            }
        """

    }

    /**
     * Linked program handle. 0 means there is no usable program, for example after a link failure
     * or a GL reset, and render then returns at once.
     */
    private var program = 0
    /**
     * Frame bytes waiting for the next render to upload them; cleared after upload or when the
     * frame is served from textureRing. There is one byte per gate with radials as rows, so the
     * texture upload reads numGates × numRadials bytes of pendingMeta's grid.
     */
    private var pendingValues: ByteArray? = null
    /**
     * Metadata of the frame being shown, not only of a pending one. render reads its bounds, grid
     * and scaling every frame. No shown code clears it, so render draws nothing only until the
     * first setFrame.
     */
    private var pendingMeta: Level2RendererMeta? = null
    /**
     * Ring key for pendingValues. When it is null, as after a GL reset, the next upload is not
     * recorded in textureRing.
     */
    private var pendingTextureKey: String? = null
    /**
     * Bytes of the last frame given to setFrame, kept so that frame can be uploaded again after
     * the GL state is reset.
     */
    private var currentValues: ByteArray? = null
    /**
     * Texture bound for drawing; it may be owned by textureRing or be a standalone texture. Code
     * that deletes a replaced texture first checks ring membership, so a cached ring texture is
     * not freed on replacement.
     */
    private var textureId = 0
    /**
     * LRU cache of uploaded frame textures, keyed by the caller's frame key. The third constructor
     * argument, true, makes iteration follow access order. Each get in setFrame or uploadTexture
     * therefore marks the entry as most recent, and the eldest entry is the least recently used
     * one.
     */
    private val textureRing =
        object : LinkedHashMap<String, TextureEntry>(25, 0.75f, true) {
            // LinkedHashMap calls this after every insertion. With more than 24 entries it removes
            // the eldest, so the ring holds at most 24 textures. For example, storing a 25th key
            // evicts the frame that has gone longest without being looked up.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TextureEntry>?): Boolean {
                if (size > 24 && eldest != null) {
                    // The evicted texture is freed unless it is the one currently bound for
                    // drawing. In that case the GL name stays alive and only its cache record
                    // goes, so a later uploadTexture sees it as standalone and deletes it when it
                    // is replaced.
                    if (eldest.value.textureId != textureId) {
                        GLES20.glDeleteTextures(1, intArrayOf(eldest.value.textureId), 0)
                    }
                    return true
                }
                return false
            }
        }
    /**
     * Set when pendingValues must reach the GPU. render checks it first, so a new frame is
     * uploaded before the draw that uses it.
     */
    private var dirtyTexture = false
    /**
     * Attribute and uniform locations looked up after linking. -1 means not found or not yet
     * initialized; render skips the attribute setup and clip uniforms that are guarded by a >= 0
     * check.
     */
    private var aPosLoc = -1
    private var aUvLoc = -1
    private var uMatrixLoc = -1
    private var uOpacityLoc = -1
    private var uPaletteLoc = -1
    private var uVelocityPaletteLoc = -1
    private var uMinDbzLoc = -1
    private var uMaxDbzLoc = -1
    private var uProductTypeLoc = -1
    private var uScaleLoc = -1
    private var uOffsetLoc = -1
    private var uNyquistLoc = -1
    private var uSiteLatLoc = -1
    private var uSiteLonLoc = -1
    private var uFirstGateLoc = -1
    private var uGateSpacingLoc = -1
    private var uNumGatesLoc = -1
    private var uNumRadialsLoc = -1
    private var uFirstAzimuthLoc = -1
    private var uTextureLoc = -1
    private var uClipYMinLoc = -1
    private var uClipYMaxLoc = -1
    private var uClipEnabledLoc = -1
    private var uViewportHeightLoc = -1

    /**
     * Alpha given to every colored fragment through uOpacity. Fragments the shader makes
     * transparent stay at alpha 0 whatever this value is.
     */
    private var opacity: Float = 0.90f
    /**
     * Reflectivity display limits, inclusive at both ends. Only product type 0 applies them, and
     * setDbzRange keeps them ordered within -140..140.
     */
    private var minDbz: Float = -30f
    private var maxDbz: Float = 90f

    /**
     * Client-side vertex arrays of the last mesh, plus the zoom and bounds it was built for. The
     * NaN starting values compare unequal to any number, so the first render always rebuilds.
     */
    private var cachedPosBuffer: FloatBuffer? = null
    private var cachedUvBuffer: FloatBuffer? = null
    private var cachedVertexCount = 0
    private var cachedZoom = Double.NaN
    private var cachedNorthLat = Double.NaN
    private var cachedWestLon = Double.NaN
    private var cachedSouthLat = Double.NaN
    private var cachedEastLon = Double.NaN

    /**
     * Vertical clip band as fractions of viewport height measured from the top, with 0 at the top
     * and 1 at the bottom. Fragments outside [min, max) are discarded only while clipEnabled is
     * true.
     */
    private var clipYMinNorm = 0f
    private var clipYMaxNorm = 1f
    private var clipEnabled = false

    /**
     * Float indices, because the shader receives them as float uniforms and picks a color function
     * by comparing against half-way values.
     */
    private var paletteIndex = 0f
    private var velocityPaletteIndex = 0f

    /**
     * Must run with a current GL context before render can draw. It compiles both shaders, links,
     * looks up locations and then creates a texture object, in that order. A compile or link
     * failure throws RuntimeException and leaves program at 0, so render stays a no-op.
     */
    override fun initialize() {
        val vs = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        // If the fragment shader fails, the vertex shader already compiled is deleted before
        // rethrowing, so the failed attempt leaves no shader object behind.
        val fs = try {
            compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        } catch (e: RuntimeException) {
            GLES20.glDeleteShader(vs)
            throw e
        }
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        GLES20.glLinkProgram(program)
        // Shaders can be flagged for deletion right after linking. The program keeps them
        // attached, and GL frees them together with the program.
        GLES20.glDeleteShader(vs)
        GLES20.glDeleteShader(fs)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // On link failure the program object is released and program is reset to 0 before
        // throwing, so render keeps returning early.
        if (status[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            program = 0
            throw RuntimeException("Level2 shader link failed: $log")
        }
        aPosLoc = GLES20.glGetAttribLocation(program, "aPos")
        aUvLoc = GLES20.glGetAttribLocation(program, "aUv")
        uMatrixLoc = GLES20.glGetUniformLocation(program, "uMatrix")
        uOpacityLoc = GLES20.glGetUniformLocation(program, "uOpacity")
        uPaletteLoc = GLES20.glGetUniformLocation(program, "uPalette")
        uVelocityPaletteLoc = GLES20.glGetUniformLocation(program, "uVelocityPalette")
        uMinDbzLoc = GLES20.glGetUniformLocation(program, "uMinDbz")
        uMaxDbzLoc = GLES20.glGetUniformLocation(program, "uMaxDbz")
        uProductTypeLoc = GLES20.glGetUniformLocation(program, "uProductType")
        uScaleLoc = GLES20.glGetUniformLocation(program, "uScale")
        uOffsetLoc = GLES20.glGetUniformLocation(program, "uOffset")
        uNyquistLoc = GLES20.glGetUniformLocation(program, "uNyquistCms")
        uSiteLatLoc = GLES20.glGetUniformLocation(program, "uSiteLat")
        uSiteLonLoc = GLES20.glGetUniformLocation(program, "uSiteLon")
        uFirstGateLoc = GLES20.glGetUniformLocation(program, "uFirstGate")
        uGateSpacingLoc = GLES20.glGetUniformLocation(program, "uGateSpacing")
        uNumGatesLoc = GLES20.glGetUniformLocation(program, "uNumGates")
        uNumRadialsLoc = GLES20.glGetUniformLocation(program, "uNumRadials")
        uFirstAzimuthLoc = GLES20.glGetUniformLocation(program, "uFirstAzimuth")
        uTextureLoc = GLES20.glGetUniformLocation(program, "uTexture")
        uClipYMinLoc = GLES20.glGetUniformLocation(program, "uClipYMin")
        uClipYMaxLoc = GLES20.glGetUniformLocation(program, "uClipYMax")
        uClipEnabledLoc = GLES20.glGetUniformLocation(program, "uClipEnabled")
        uViewportHeightLoc = GLES20.glGetUniformLocation(program, "uViewportHeight")

        // Creates a fresh texture name with no image. A later uploadTexture that misses the ring
        // replaces it with another new name and deletes this one, because it belongs to no ring
        // entry.
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        val oldTextureId = textureId
        // A previous standalone texture is deleted only when no ring entry uses it. After
        // resetGlState, textureId is already 0, so no name from the old context is deleted here.
        if (oldTextureId != 0 && textureRing.values.none { it.textureId == oldTextureId }) {
            GLES20.glDeleteTextures(1, intArrayOf(oldTextureId), 0)
        }
        textureId = tex[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // Nearest filtering keeps each gate's byte exact. Linear filtering would blend
        // neighbouring encoded values into codes that decode to a value found in neither gate.
        // Clamp-to-edge stops sampling from wrapping around the grid borders.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Runs once per map frame inside the GL context. It bails out without a program or frame and
     * uploads a dirty texture. It then saves and disables depth, stencil and culling, unbinds the
     * VAO and array buffer, and rebuilds the mesh if zoom or bounds moved. After setting uniforms
     * and drawing the triangles, it puts the saved bindings and enable flags back.
     */
    override fun render(parameters: CustomLayerRenderParameters) {
        if (program == 0) return
        // Nothing has been given through setFrame yet, so there is no grid or set of bounds to
        // draw.
        val meta = pendingMeta ?: return
        // The upload happens here rather than in setFrame because GL calls need the context that
        // render runs in.
        if (dirtyTexture) {
            uploadTexture(meta)
        }

        // These flags are read before being disabled so they can be set back afterwards. The radar
        // overlay is a flat mesh that is drawn without depth or stencil testing and writes no
        // depth.
        val depthEnabled = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST)
        val stencilEnabled = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)
        val cullEnabled = GLES20.glIsEnabled(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        // Depth writes stay off for the draw, and render switches them back on unconditionally at
        // the end.
        GLES20.glDepthMask(false)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        GLES20.glDisable(GLES20.GL_CULL_FACE)

        // The vertex arrays are client-side FloatBuffers, which GL reads only while no VAO and no
        // array buffer are bound. The current bindings are saved so the map's own state can be put
        // back after the draw. These GLES30 calls, like the R8 texture, need an ES 3.0 or newer
        // context.
        val vaoBinding = IntArray(1)
        GLES30.glGetIntegerv(GLES30.GL_VERTEX_ARRAY_BINDING, vaoBinding, 0)
        GLES30.glBindVertexArray(0)

        val arrayBinding = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, arrayBinding, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // Positions are baked in world pixels for one zoom, so a zoom change or new bounds forces
        // a rebuild. Otherwise the cached buffers are reused.
        val zoom = parameters.zoom
        if (cachedPosBuffer == null ||
            zoom != cachedZoom ||
            meta.northLat != cachedNorthLat ||
            meta.westLon != cachedWestLon ||
            meta.southLat != cachedSouthLat ||
            meta.eastLon != cachedEastLon
        ) {
            rebuildMesh(meta, zoom)
        }
        val posBuffer = cachedPosBuffer ?: return
        val uvBuffer = cachedUvBuffer ?: return

        // Clamped to 1, so the shader's division by viewport height stays finite on a zero-height
        // surface.
        val viewportHeight = parameters.height.toFloat().coerceAtLeast(1f)
        // The map supplies the projection as doubles and GL ES uniforms take floats. The 16 values
        // are therefore narrowed element by element in the order given and uploaded with transpose
        // false.
        val matrix = FloatArray(16)
        for (i in 0 until 16) {
            matrix[i] = parameters.projectionMatrix[i].toFloat()
        }

        GLES20.glUseProgram(program)
        // Standard alpha blending lets the base map show through, so a colored pixel at opacity
        // 0.9 keeps 10% of what lies beneath.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUniformMatrix4fv(uMatrixLoc, 1, false, matrix, 0)
        GLES20.glUniform1f(uOpacityLoc, opacity)
        // The shader routes uPalette by halves. Below 0.5 uses classicColor, below 1.5
        // style1Color, and so on up to tealColor below 9.5, with anything higher falling back to
        // classicColor. uVelocityPalette picks bvUpdatedVelocityColor above 2.5, samVelocityColor
        // above 1.5, awipsVelocityColor above 0.5, and defaultVelocityColor otherwise.
        GLES20.glUniform1f(uPaletteLoc, paletteIndex)
        GLES20.glUniform1f(uVelocityPaletteLoc, velocityPaletteIndex)
        // In the shader only reflectivity (product type 0) checks these limits, drawing a decoded
        // value below uMinDbz or above uMaxDbz as transparent. For example, with a range of 20..90
        // a 15 dBZ gate disappears, while exactly 20 is kept.
        GLES20.glUniform1f(uMinDbzLoc, minDbz)
        GLES20.glUniform1f(uMaxDbzLoc, maxDbz)
        // Product type selects the decoding path. Type 0 is reflectivity through the chosen
        // palette and range limits; type 1 is velocity through velColor, which converts m/s to mph
        // by 2.23694. Type 2 uses stpColor, type 3 ohpColor, and anything above 3.5 ccColor. Byte
        // code 0 is always transparent; code 1 becomes a fixed purple for type 1 only and is
        // transparent for the other types.
        GLES20.glUniform1f(uProductTypeLoc, meta.productType.toFloat())
        // The shader decodes physical = (byte − offset) / scale, with scale floored at 0.0001. For
        // example, scale 2 and offset 66 turn byte 146 into (146 − 66) / 2 = 40.
        GLES20.glUniform1f(uScaleLoc, meta.scale)
        GLES20.glUniform1f(uOffsetLoc, meta.offset)
        GLES20.glUniform1f(uNyquistLoc, meta.nyquistCms.toFloat())
        // The site coordinates anchor the flat-earth conversion. One degree of latitude is about
        // 111,195 m, and a degree of longitude shrinks by cos(siteLat), so at 35° it is about
        // 91,086 m.
        GLES20.glUniform1f(uSiteLatLoc, meta.siteLat.toFloat())
        GLES20.glUniform1f(uSiteLonLoc, meta.siteLon.toFloat())
        // Gate index = (slant − firstGate) / gateSpacing, where slant = groundRange / cos(0.5°),
        // and spacing below 1 m is treated as 1 m. A ground range of 50,000 m gives a slant of
        // about 50,001.9 m. With a first gate at 2,000 m and 250 m spacing, the index is about
        // 192.0. Any result below 0 or at least numGates is drawn transparent.
        GLES20.glUniform1f(uFirstGateLoc, meta.firstGateMeters.toFloat())
        GLES20.glUniform1f(uGateSpacingLoc, meta.gateSpacingMeters.toFloat())
        GLES20.glUniform1f(uNumGatesLoc, meta.numGates.toFloat())
        // Radial index = floor(((azimuth − firstAzimuth) mod 360) / (360 / numRadials) + 0.5), and
        // an index of numRadials wraps back to 0. Take 720 radials (0.5° each) and a first azimuth
        // of 0.25°. Azimuth 90.1° gives 180.2, which is row 180. Azimuth 0.1° gives 720.2, which
        // is 720 and wraps to row 0.
        GLES20.glUniform1f(uNumRadialsLoc, meta.numRadials.toFloat())
        GLES20.glUniform1f(uFirstAzimuthLoc, meta.firstAzimuthDegrees.toFloat())
        // When clipping is on, the shader discards a fragment whose top-based height fraction, 1 −
        // fragY / viewportHeight, is below clipYMin or at least clipYMax. On a view 1,000 pixels
        // high, a fragment at y 900.5 from the bottom has a fraction of about 0.0995, so a clip
        // band starting at 0.2 hides it.
        if (uClipYMinLoc >= 0) {
            GLES20.glUniform1f(uClipYMinLoc, clipYMinNorm)
        }
        if (uClipYMaxLoc >= 0) {
            GLES20.glUniform1f(uClipYMaxLoc, clipYMaxNorm)
        }
        if (uClipEnabledLoc >= 0) {
            GLES20.glUniform1f(uClipEnabledLoc, if (clipEnabled) 1f else 0f)
        }
        if (uViewportHeightLoc >= 0) {
            GLES20.glUniform1f(uViewportHeightLoc, viewportHeight)
        }

        // The buffer position is reset to 0 before GL gets the buffer, because the pointer starts
        // at the buffer's current position. Each vertex is two tightly packed floats.
        if (aPosLoc >= 0) {
            posBuffer.position(0)
            GLES20.glEnableVertexAttribArray(aPosLoc)
            GLES20.glVertexAttribPointer(aPosLoc, 2, GLES20.GL_FLOAT, false, 0, posBuffer)
        }
        if (aUvLoc >= 0) {
            uvBuffer.position(0)
            GLES20.glEnableVertexAttribArray(aUvLoc)
            GLES20.glVertexAttribPointer(aUvLoc, 2, GLES20.GL_FLOAT, false, 0, uvBuffer)
        }
        // The sampler is tied to texture unit 0, and textureId is bound to that unit just before.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(uTextureLoc, 0)
        // cachedVertexCount is 768 for the 128-strip mesh: two triangles of three vertices per
        // strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, cachedVertexCount)
        // The attribute arrays are disabled and the saved buffer and VAO bindings are put back, so
        // later map layers see the bindings they had before.
        if (aPosLoc >= 0) GLES20.glDisableVertexAttribArray(aPosLoc)
        if (aUvLoc >= 0) GLES20.glDisableVertexAttribArray(aUvLoc)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, arrayBinding[0])
        GLES30.glBindVertexArray(vaoBinding[0])

        // Depth writes go back on, and each of the three test flags returns to the state read at
        // the start of render.
        GLES20.glDepthMask(true)
        if (depthEnabled) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        } else {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        }
        if (stencilEnabled) {
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)
        } else {
            GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        }
        if (cullEnabled) {
            GLES20.glEnable(GLES20.GL_CULL_FACE)
        } else {
            GLES20.glDisable(GLES20.GL_CULL_FACE)
        }
    }

    /**
     * Deletes GL objects explicitly: the program, the bound texture, then each distinct ring
     * texture other than the bound one, so no name is deleted twice. resetGlState then clears all
     * handles while keeping the last frame's bytes.
     */
    override fun deinitialize() {
        if (program != 0) {
            GLES20.glDeleteProgram(program)
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        }
        textureRing.values.map { it.textureId }.distinct().forEach { ringTextureId ->
            if (ringTextureId != textureId) {
                GLES20.glDeleteTextures(1, intArrayOf(ringTextureId), 0)
            }
        }
        textureRing.clear()
        resetGlState()
    }

    /**
     * Forgets all handles without issuing any GL calls. The next initialize and render then
     * rebuild the program, texture, mesh and ring from scratch.
     */
    override fun contextLost() {
        resetGlState()
    }

    /**
     * Returns the object to its pre-initialize state, except that pendingMeta and currentValues
     * are kept. When a frame exists, its last bytes are queued again with dirtyTexture set, so the
     * first render after initialize re-uploads them. pendingTextureKey is cleared, so that
     * re-upload is not added to the emptied ring.
     */
    private fun resetGlState() {
        program = 0
        textureId = 0
        pendingTextureKey = null
        textureRing.clear()
        pendingValues = currentValues
        dirtyTexture = pendingMeta != null

        // The mesh cache is cleared, so the next render builds new buffers.
        cachedPosBuffer = null
        cachedUvBuffer = null
        cachedVertexCount = 0
        cachedZoom = Double.NaN
        cachedNorthLat = Double.NaN
        cachedWestLon = Double.NaN
        cachedSouthLat = Double.NaN
        cachedEastLon = Double.NaN

        // initialize looks these locations up again against the new program.
        aPosLoc = -1
        aUvLoc = -1
        uMatrixLoc = -1
        uOpacityLoc = -1
        uPaletteLoc = -1
        uVelocityPaletteLoc = -1
        uMinDbzLoc = -1
        uMaxDbzLoc = -1
        uProductTypeLoc = -1
        uScaleLoc = -1
        uOffsetLoc = -1
        uNyquistLoc = -1
        uSiteLatLoc = -1
        uSiteLonLoc = -1
        uFirstGateLoc = -1
        uGateSpacingLoc = -1
        uNumGatesLoc = -1
        uNumRadialsLoc = -1
        uFirstAzimuthLoc = -1
        uTextureLoc = -1
        uClipYMinLoc = -1
        uClipYMaxLoc = -1
        uClipEnabledLoc = -1
        uViewportHeightLoc = -1
    }

    /**
     * Builds a quad covering the frame's bounding box, split into 128 horizontal strips of two
     * triangles each. Latitude is not linear in mercator y, while uv latitude is interpolated
     * linearly inside each triangle. Thin strips therefore keep the interpolated latitude close to
     * the true latitude under each pixel. The results are stored in the cached fields with the
     * zoom and bounds they match.
     */
    private fun rebuildMesh(meta: Level2RendererMeta, zoom: Double) {
        // World scale is 512 × 2^zoom, so zoom 6 gives 512 × 64 = 32,768. The values from
        // l2MercatorX and l2MercatorY are multiplied by this scale.
        val worldScale = (512.0 * Math.pow(2.0, zoom)).toFloat()
        val rows = 128
        // 128 strips × 6 vertices = 768 vertices, so each array holds 1,536 floats at two per
        // vertex.
        val vertexCount = rows * 6
        val pos = FloatArray(vertexCount * 2)
        val uv = FloatArray(vertexCount * 2)
        var idx = 0

        // Writes one triangle; positions are world-scaled mercator, uv carries (lon, lat) for the shader.
        fun tri(
            x0: Float, y0: Float, lon0: Float, lat0: Float,
            x1: Float, y1: Float, lon1: Float, lat1: Float,
            x2: Float, y2: Float, lon2: Float, lat2: Float
        ) {
            // Writes each vertex into pos and uv at the same running index, so both arrays stay
            // vertex-aligned; idx advances by 6 per triangle.
            pos[idx] = x0
            pos[idx + 1] = y0
            uv[idx] = lon0
            uv[idx + 1] = lat0
            idx += 2
            pos[idx] = x1
            pos[idx + 1] = y1
            uv[idx] = lon1
            uv[idx + 1] = lat1
            idx += 2
            pos[idx] = x2
            pos[idx + 1] = y2
            uv[idx] = lon2
            uv[idx + 1] = lat2
            idx += 2
        }

        // Strip r spans latitudes interpolated linearly from north to south. With bounds of 40 and
        // 30, strip 0 runs from 40 to 39.921875, a step of 10/128.
        for (r in 0 until rows) {
            val latTop = meta.northLat + (meta.southLat - meta.northLat) * (r.toFloat() / rows)
            val latBottom = meta.northLat + (meta.southLat - meta.northLat) * ((r + 1).toFloat() / rows)
            // The left and right edges are the same for every strip; only the y values and
            // latitudes change.
            val xLeft = (l2MercatorX(meta.westLon) * worldScale).toFloat()
            val xRight = (l2MercatorX(meta.eastLon) * worldScale).toFloat()
            val yTop = (l2MercatorY(latTop) * worldScale).toFloat()
            val yBottom = (l2MercatorY(latBottom) * worldScale).toFloat()
            // The uv attribute carries raw degrees, longitude first, not texture coordinates. The
            // fragment shader reads x as lon and y as lat.
            val lonLeft = meta.westLon.toFloat()
            val lonRight = meta.eastLon.toFloat()
            val latTopF = latTop.toFloat()
            val latBottomF = latBottom.toFloat()

            // tri 1: top-left, top-right, bottom-left
            tri(
                xLeft, yTop, lonLeft, latTopF,
                xRight, yTop, lonRight, latTopF,
                xLeft, yBottom, lonLeft, latBottomF
            )

            // tri 2: top-right, bottom-right, bottom-left
            tri(
                xRight, yTop, lonRight, latTopF,
                xRight, yBottom, lonRight, latBottomF,
                xLeft, yBottom, lonLeft, latBottomF
            )
        }

        // Converted with l2ToFloatBuffer and stored with the inputs, so render can skip rebuilding
        // until zoom or bounds change.
        cachedPosBuffer = l2ToFloatBuffer(pos)
        cachedUvBuffer = l2ToFloatBuffer(uv)
        cachedVertexCount = vertexCount
        cachedZoom = zoom
        cachedNorthLat = meta.northLat
        cachedWestLon = meta.westLon
        cachedSouthLat = meta.southLat
        cachedEastLon = meta.eastLon
    }

    /**
     * Makes the pending bytes the bound texture; with no pending bytes it returns and leaves
     * dirtyTexture set. A ring hit with matching gate and radial counts just switches textureId.
     * Otherwise it creates a new texture name, frees the previous standalone texture, uploads the
     * grid and records the result in the ring when a key is known.
     */
    private fun uploadTexture(meta: Level2RendererMeta) {
        val values = pendingValues ?: return
        val key = pendingTextureKey
        if (key != null) {
            val cached = textureRing[key]
            // The ring is checked again at upload time. An entry with a different grid size is not
            // reused and is overwritten below.
            if (cached != null && cached.numGates == meta.numGates && cached.numRadials == meta.numRadials) {
                textureId = cached.textureId
                dirtyTexture = false
                pendingValues = null
                pendingTextureKey = null
                return
            }
        }
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        val oldTextureId = textureId
        // The outgoing texture is freed only when it is not a ring entry. Ring textures stay
        // alive, so a later frame with the same key can be shown without another upload.
        if (oldTextureId != 0 && textureRing.values.none { it.textureId == oldTextureId }) {
            GLES20.glDeleteTextures(1, intArrayOf(oldTextureId), 0)
        }
        textureId = tex[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // The bytes are copied into a native-ordered direct buffer and rewound to 0, because GL
        // reads from the buffer's current position.
        val data = ByteBuffer.allocateDirect(values.size).order(ByteOrder.nativeOrder()).apply {
            put(values)
            position(0)
        }
        // Each row is numGates bytes long, which need not be a multiple of the default 4-byte
        // alignment. Under the default, a 1,201-gate row would be taken as padded to 1,204 bytes;
        // alignment 1 reads rows back to back.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        // Single-channel 8-bit texture with width = gates and height = radials, so texel (g, r)
        // holds the byte for gate g on radial r. The shader multiplies the normalized red value by
        // 255 to get the byte back. R8 and RED are ES 3.0 formats.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES30.GL_R8,
            meta.numGates,
            meta.numRadials,
            0,
            GLES30.GL_RED,
            GLES30.GL_UNSIGNED_BYTE,
            data
        )
        // Recording the new texture can evict the least recently used entry through
        // removeEldestEntry.
        if (key != null) {
            textureRing[key] = TextureEntry(
                textureId = textureId,
                numGates = meta.numGates,
                numRadials = meta.numRadials
            )
        }
        dirtyTexture = false
        pendingValues = null
        pendingTextureKey = null
    }

    /**
     * Stages a frame for display without making GL calls; the key identifies the frame in the
     * texture ring. A ring hit with the same grid size switches textureId at once and uploads
     * nothing. Otherwise the bytes, key and metadata wait for the next render. currentValues
     * always holds the newest bytes so they can be re-uploaded after a GL reset.
     */
    internal fun setFrame(key: String, values: ByteArray, meta: Level2RendererMeta) {
        currentValues = values
        // Reading the ring here also refreshes the entry's recency, moving it away from eviction.
        val cached = textureRing[key]
        if (cached != null && cached.numGates == meta.numGates && cached.numRadials == meta.numRadials) {
            textureId = cached.textureId
            pendingValues = null
            pendingTextureKey = null
            pendingMeta = meta
            dirtyTexture = false
            return
        }
        pendingValues = values
        pendingTextureKey = key
        pendingMeta = meta
        dirtyTexture = true
    }

    /**
     * Takes effect on the next render through uOpacity; the value is not clamped.
     */
    fun setOpacity(value: Float) {
        opacity = value
    }

    /**
     * Clamps both ends to -140..140 and orders them. setDbzRange(60, 10) stores 10..60, and
     * setDbzRange(-200, 50) stores -140..50.
     */
    fun setDbzRange(min: Float, max: Float) {
        val safeMin = min.coerceIn(-140f, 140f)
        val safeMax = max.coerceIn(-140f, 140f)
        minDbz = minOf(safeMin, safeMax)
        maxDbz = maxOf(safeMin, safeMax)
    }

    /**
     * Clamps both limits to 0..1 and orders them. Clipping turns on only for a non-empty band that
     * excludes part of the view. (0.8, 0.2) becomes 0.2..0.8 and is enabled, and (0, 1) covers
     * everything and stays off. (0.5, 0.5) is empty and also leaves clipping off, so the whole
     * layer draws.
     */
    fun setClipRect(yMin: Float, yMax: Float) {
        val min = yMin.coerceIn(0f, 1f)
        val max = yMax.coerceIn(0f, 1f)
        clipYMinNorm = minOf(min, max)
        clipYMaxNorm = maxOf(min, max)
        clipEnabled = clipYMaxNorm > clipYMinNorm && (clipYMinNorm > 0f || clipYMaxNorm < 1f)
    }

    /**
     * Restores the full-view band and turns discarding off.
     */
    fun clearClipRect() {
        clipYMinNorm = 0f
        clipYMaxNorm = 1f
        clipEnabled = false
    }

    /**
     * Maps a palette name to the index the shader selects by. Any unrecognised name falls back to
     * 0, the classicColor table.
     */
    fun setPalette(palette: String) {
        paletteIndex = when (palette) {
            "style1" -> 1f
            "style2" -> 2f
            "style3" -> 3f
            "awips2" -> 4f
            "pivotal" -> 5f
            "wunderground" -> 6f
            "nssl" -> 7f
            "rainbow" -> 8f
            "teal" -> 9f
            else -> 0f
        }
    }

    /**
     * Any name other than the three listed selects index 0, which is defaultVelocityColor.
     */
    fun setVelocityPalette(palette: String) {
        velocityPaletteIndex = when (palette) {
            "bv" -> 3f
            "sam" -> 2f
            "awips" -> 1f
            else -> 0f
        }
    }

    /**
     * Returns a compiled shader handle. On failure it deletes the shader object and puts the info
     * log into the thrown RuntimeException, which initialize lets propagate.
     */
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw RuntimeException("Level2 shader compile failed: $log")
        }
        return shader
    }

}
