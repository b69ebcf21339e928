package com.dorvevan.wiseweather

import android.opengl.GLES20
import android.opengl.GLES30
import com.facebook.react.bridge.ReactApplicationContext
import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.CustomLayerRenderParameters
import java.nio.FloatBuffer
import kotlin.math.pow

/**
 * Mapbox custom layer that draws lightning strikes as point sprites at their Mercator positions.
 * The setters only record state; all GL work happens in initialize, render and deinitialize. A
 * strike is drawn while its age on the clock lies within the window, and its colour and alpha fade
 * with that age.
 */
internal class LightningCustomLayerHost(reactContext: ReactApplicationContext) : CustomLayerHost {
    /**
     * Symbol size in pixels at scale 1, so a symbol keeps the same physical size on every screen.
     */
    private val baseSymbolSizePx = BASE_SYMBOL_SIZE_DP * reactContext.resources.displayMetrics.density

    private var program = 0

    /**
     * -1 marks a name not found in the linked program.
     */
    private var aPosLoc = -1
    private var aAgeLoc = -1
    private var uMatrixLoc = -1
    private var uPointSizeLoc = -1
    private var uSymbolLoc = -1

    /**
     * Replaced whole by setPoints, so render always reads one consistent list. Exact duplicates are
     * kept once, and the list is ordered oldest first so newer strikes draw on top.
     */
    @Volatile private var strikes: List<KeptLightningStrike> = emptyList()
    /**
     * NaN until the first setClock; until then every kept strike is drawn as new.
     */
    @Volatile private var clockSec = Double.NaN
    @Volatile private var windowSec = 0.0
    @Volatile private var symbolIndex = 0f  // 0 = bolt, 1 = dot, 2 = cross
    @Volatile private var symbolScale = 1f
    @Volatile private var visible = true

    /**
     * Set by every setter that changes which strikes are drawn or their ages; render then rebuilds
     * the vertex buffers. Zoom is the other cache key, since positions are world-scaled.
     */
    @Volatile private var meshDirty = true
    private var cachedZoom = Double.NaN
    private var cachedPosBuffer: FloatBuffer? = null
    private var cachedAgeBuffer: FloatBuffer? = null
    private var cachedVertexCount = 0

    fun setPoints(points: List<LightningPointNative>) {
        strikes = points
            .mapTo(LinkedHashSet(points.size)) { KeptLightningStrike(it.latitude, it.longitude, it.timestampSec) }
            .sortedBy { it.timestampSec }
        meshDirty = true
    }

    /**
     * A strike shows while clockSec - windowSec <= timestampSec <= clockSec.
     */
    fun setClock(clockSec: Double, windowSec: Double) {
        this.clockSec = clockSec
        this.windowSec = windowSec
        meshDirty = true
    }

    /**
     * "dot" draws a round dot and "cross" a plus sign; any other symbol draws the bolt. scale
     * multiplies the symbol size.
     */
    fun setStyle(symbol: String, scale: Double) {
        symbolIndex = when (symbol) {
            "dot" -> 1f
            "cross" -> 2f
            else -> 0f
        }
        symbolScale = scale.toFloat()
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    /**
     * The kept strikes drawn at the current clock, oldest first, each with its age as a fraction of
     * the window (0 = on the clock, 1 = at the window's far end).
     */
    internal fun strikesInWindow(): List<Pair<KeptLightningStrike, Float>> {
        val clock = clockSec
        val window = windowSec
        if (clock.isNaN()) return strikes.map { it to 0f }
        return strikes.mapNotNull { strike ->
            val age = clock - strike.timestampSec
            if (age < 0.0 || age > window) {
                null
            } else {
                strike to (if (window > 0.0) (age / window).toFloat() else 0f)
            }
        }
    }

    /**
     * Builds the program and looks up every location. Throws RuntimeException if a shader fails to
     * compile or link.
     */
    override fun initialize() {
        val vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragment = try {
            compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        } catch (e: RuntimeException) {
            GLES20.glDeleteShader(vertex)
            throw e
        }

        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        // The shaders are freed when the program they are attached to is deleted.
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        // On link failure the program is deleted and left at 0, so render returns early.
        if (linked[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            program = 0
            throw RuntimeException("Lightning shader link failed: $log")
        }

        aPosLoc = GLES20.glGetAttribLocation(program, "aPos")
        aAgeLoc = GLES20.glGetAttribLocation(program, "aAge")
        uMatrixLoc = GLES20.glGetUniformLocation(program, "uMatrix")
        uPointSizeLoc = GLES20.glGetUniformLocation(program, "uPointSize")
        uSymbolLoc = GLES20.glGetUniformLocation(program, "uSymbol")
        // The vertex buffers are rebuilt on the next render.
        meshDirty = true
    }

    override fun render(parameters: CustomLayerRenderParameters) {
        // Program is 0 before initialize, after a failed link, and after deinitialize or context
        // loss.
        if (program == 0 || !visible) return

        val zoom = parameters.zoom
        if (meshDirty || zoom != cachedZoom) {
            rebuildMesh(zoom)
        }
        val posBuffer = cachedPosBuffer ?: return
        val ageBuffer = cachedAgeBuffer ?: return
        val vc = cachedVertexCount
        if (vc == 0) return

        // The map renderer shares this context, so the state changed below is read first and put
        // back after the draw.
        val depthWasEnabled = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST)
        val stencilWasEnabled = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)
        val cullFaceWasEnabled = GLES20.glIsEnabled(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        GLES20.glDisable(GLES20.GL_CULL_FACE)

        // Vertices come from client-side FloatBuffers, so no VAO or array buffer may be bound.
        val vaoBinding = IntArray(1)
        GLES30.glGetIntegerv(GLES30.GL_VERTEX_ARRAY_BINDING, vaoBinding, 0)
        GLES30.glBindVertexArray(0)
        val arrayBinding = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, arrayBinding, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glUseProgram(program)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val matrix = FloatArray(16)
        for (i in 0 until 16) {
            matrix[i] = parameters.projectionMatrix[i].toFloat()
        }
        GLES20.glUniformMatrix4fv(uMatrixLoc, 1, false, matrix, 0)
        GLES20.glUniform1f(uPointSizeLoc, baseSymbolSizePx * symbolScale)
        GLES20.glUniform1f(uSymbolLoc, symbolIndex)

        if (aPosLoc >= 0) {
            posBuffer.position(0)
            GLES20.glEnableVertexAttribArray(aPosLoc)
            GLES20.glVertexAttribPointer(aPosLoc, 2, GLES20.GL_FLOAT, false, 0, posBuffer)
        }
        if (aAgeLoc >= 0) {
            ageBuffer.position(0)
            GLES20.glEnableVertexAttribArray(aAgeLoc)
            GLES20.glVertexAttribPointer(aAgeLoc, 1, GLES20.GL_FLOAT, false, 0, ageBuffer)
        }
        // One point sprite per strike.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vc)
        if (aPosLoc >= 0) GLES20.glDisableVertexAttribArray(aPosLoc)
        if (aAgeLoc >= 0) GLES20.glDisableVertexAttribArray(aAgeLoc)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, arrayBinding[0])
        GLES30.glBindVertexArray(vaoBinding[0])

        // The depth mask goes back to true, not to a saved value.
        GLES20.glDepthMask(true)
        if (depthWasEnabled) GLES20.glEnable(GLES20.GL_DEPTH_TEST) else GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        if (stencilWasEnabled) GLES20.glEnable(GLES20.GL_STENCIL_TEST) else GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        if (cullFaceWasEnabled) GLES20.glEnable(GLES20.GL_CULL_FACE) else GLES20.glDisable(GLES20.GL_CULL_FACE)
    }

    override fun deinitialize() {
        if (program != 0) {
            GLES20.glDeleteProgram(program)
        }
        resetGlState()
    }

    /**
     * The program went with the context, so its handle is only forgotten, not deleted.
     */
    override fun contextLost() {
        resetGlState()
    }

    /**
     * Strikes, clock and style survive; only GL handles and the vertex cache are dropped.
     */
    private fun resetGlState() {
        program = 0
        aPosLoc = -1
        aAgeLoc = -1
        uMatrixLoc = -1
        uPointSizeLoc = -1
        uSymbolLoc = -1
        cachedPosBuffer = null
        cachedAgeBuffer = null
        cachedVertexCount = 0
        cachedZoom = Double.NaN
        meshDirty = true
    }

    /**
     * Positions are world-scaled Mercator, 512 * 2^zoom wide, as the projection matrix expects.
     */
    private fun rebuildMesh(zoom: Double) {
        // Cleared before the state is read, so a setter running meanwhile marks it dirty again.
        meshDirty = false
        val drawn = strikesInWindow()
        val scale = 2.0.pow(zoom) * 512.0
        val pos = FloatArray(drawn.size * 2)
        val ages = FloatArray(drawn.size)
        for ((i, entry) in drawn.withIndex()) {
            val (strike, age) = entry
            pos[i * 2] = (lightningMercatorX(strike.longitude) * scale).toFloat()
            pos[i * 2 + 1] = (lightningMercatorY(strike.latitude) * scale).toFloat()
            ages[i] = age
        }
        cachedPosBuffer = lightningToFloatBuffer(pos)
        cachedAgeBuffer = lightningToFloatBuffer(ages)
        cachedVertexCount = drawn.size
        cachedZoom = zoom
    }

    /**
     * Returns the shader id, or deletes the failed shader and throws with its compile log.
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
            throw RuntimeException("Lightning shader compile failed: $log")
        }
        return shader
    }

    companion object {
        private const val BASE_SYMBOL_SIZE_DP = 18f

        private const val VERTEX_SHADER = """
            attribute vec2 aPos;
            attribute float aAge;
            uniform mat4 uMatrix;
            uniform float uPointSize;
            varying float vAge;
            void main() {
              gl_Position = uMatrix * vec4(aPos, 0.0, 1.0);
              gl_PointSize = uPointSize;
              vAge = aAge;
            }
        """

        /**
         * gl_PointCoord runs 0..1 across the sprite with y down. The bolt is a seven-sided zigzag
         * filled by an even-odd crossing count. New strikes are near white, turning yellow, then
         * orange-red and fainter toward the end of the window.
         */
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform float uSymbol;
            varying float vAge;

            float crossing(vec2 p, vec2 a, vec2 b) {
              if ((a.y > p.y) == (b.y > p.y)) return 0.0;
              float x = a.x + (p.y - a.y) / (b.y - a.y) * (b.x - a.x);
              return p.x < x ? 1.0 : 0.0;
            }

            float boltCoverage(vec2 p) {
              float n = crossing(p, vec2(0.42, 0.00), vec2(0.78, 0.00))
                + crossing(p, vec2(0.78, 0.00), vec2(0.58, 0.38))
                + crossing(p, vec2(0.58, 0.38), vec2(0.80, 0.38))
                + crossing(p, vec2(0.80, 0.38), vec2(0.30, 1.00))
                + crossing(p, vec2(0.30, 1.00), vec2(0.44, 0.56))
                + crossing(p, vec2(0.44, 0.56), vec2(0.22, 0.56))
                + crossing(p, vec2(0.22, 0.56), vec2(0.42, 0.00));
              return mod(n, 2.0);
            }

            void main() {
              vec2 p = gl_PointCoord;
              float coverage;
              if (uSymbol < 0.5) {
                coverage = boltCoverage(p);
              } else if (uSymbol < 1.5) {
                coverage = 1.0 - smoothstep(0.40, 0.50, length(p - vec2(0.5)));
              } else {
                vec2 d = abs(p - vec2(0.5));
                coverage = (min(d.x, d.y) < 0.12 && max(d.x, d.y) < 0.48) ? 1.0 : 0.0;
              }
              if (coverage <= 0.0) discard;

              vec3 fresh = vec3(1.0, 1.0, 0.85);
              vec3 yellow = vec3(1.0, 0.85, 0.0);
              vec3 old = vec3(0.95, 0.30, 0.05);
              vec3 color = vAge < 0.15
                ? mix(fresh, yellow, vAge / 0.15)
                : mix(yellow, old, (vAge - 0.15) / 0.85);
              float alpha = mix(1.0, 0.35, clamp(vAge, 0.0, 1.0));
              gl_FragColor = vec4(color, alpha * coverage);
            }
        """
    }
}
