/*
 * Draws a gridded radar or precipitation field as a Mapbox custom layer: byte or float grids
 * become single-channel GL textures, and a fragment shader decodes each texel and colors it with
 * one of several ramps. The update methods only stage bytes, bounds and a target key, and set
 * dirtyTexture. On the next render, on the GL thread, the staged bytes are uploaded, the strip
 * mesh is rebuilt if zoom or bounds changed, the uniforms are set and the frame is drawn. Keyed
 * frames get their own textures in a least-recently-used ring of at most 30, so a frame seen
 * before can be shown again without a new upload. Display settings are plain fields pushed as
 * uniforms on every draw. The product type should be set before a keyed update, because the reuse
 * check compares against it.
 */
package com.dorvevan.wiseweather

import android.opengl.GLES20
import android.opengl.GLES30
import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.CustomLayerRenderParameters
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.pow

/**
 * Implements Mapbox's CustomLayerHost: the map calls initialize, render, deinitialize and
 * contextLost with its GL context current, while the public update methods may be called between
 * frames to stage data and settings.
 */
internal class MRMSCustomLayerHost : CustomLayerHost {
    /**
     * Linked GL program handle; 0 means it was never built, failed to link, or was lost, and
     * render does nothing while it is 0.
     */
    private var program = 0
    /**
     * Texture that receives unkeyed frames from updateFrame; render binds it whenever no ring
     * entry is active.
     */
    private var textureId = 0

    /**
     * Largest number of keyed textures held at once; uploadTexture evicts the least recently used
     * entry before inserting one that would exceed it.
     */
    private val RING_BUFFER_SIZE = 30
    /**
     * Keeps each ring texture's grid size and product type, so a keyed update can skip its upload
     * only when all three still match.
     */
    private data class RingEntry(val textureId: Int, val ni: Int, val nj: Int, val productType: Int)
    // Access-ordered so the first entry is always the least recently used texture
    private val textureRing = LinkedHashMap<String, RingEntry>(RING_BUFFER_SIZE + 1, 0.75f, true)
    /**
     * Key of the ring texture to draw and to upload into; null selects textureId instead.
     */
    private var activeRingKey: String? = null

    /**
     * Attribute and uniform locations read after linking; -1 means the name is absent. GL ignores
     * uniform calls at location -1, and render skips attributes at -1.
     */
    private var aPosLoc = -1
    private var aUvLoc = -1
    private var uMatrixLoc = -1
    private var uOpacityLoc = -1
    private var uSmoothingLoc = -1
    private var uPaletteLoc = -1
    private var uDbzMinLoc = -1
    private var uDbzMaxLoc = -1
    private var uTextureLoc = -1
    private var uTexelStepLoc = -1
    private var uProductTypeLoc = -1
    private var uScaleMaxLoc = -1

    /**
     * Uniform values pushed on every draw; their setters clamp them into the ranges the shader
     * expects.
     */
    private var opacity = 0.9f
    @Volatile private var smoothingStrength = 0.0f
    /**
     * Palette selector that radarColor tests against half-step thresholds; set through
     * updatePalette.
     */
    private var paletteIndex = 0f
    /**
     * Decoded dBZ outside [minDbz, maxDbz] is drawn transparent; updateDbzRange keeps the pair
     * ordered and within ±140.
     */
    private var minDbz = -30f
    private var maxDbz = 90f
    /**
     * The shader also reads 2 as categorical precip type, 3 as a float32 grid uploaded as R32F and
     * colored as streamflow, and 4 as velocity.
     */
    private var productTypeUniform = 0f  // 0 = dBZ, 1 = precip
    /**
     * For velocity the same value sets the speed at both ends of the byte range, so encoded 0 maps
     * to -scaleMax and 254 to +scaleMax; at or below 0.03 precip colors switch to the rotation
     * track ramp.
     */
    private var scaleMaxUniform = 0f     // precip: real-unit value at uint8=254

    /**
     * Staged input waiting for upload; the update methods leave at most one of pendingValues and
     * pendingDirectBuffer set, and uploadTexture prefers the direct buffer.
     */
    private var pendingValues: ByteArray? = null
    /**
     * Bounds and grid size for the current frame; render draws nothing until one is set, and it
     * stays set after upload, so later frames keep using it.
     */
    private var pendingMeta: RendererMeta? = null
    /**
     * Set when staged bytes need an upload on the next render; cleared by uploadTexture, or when a
     * ring texture is reused.
     */
    private var dirtyTexture = false
    /**
     * Grows to the largest frame seen and never shrinks, so repeated frames of one size allocate
     * no new direct memory.
     */
    private var uploadBuffer: ByteBuffer? = null  // Reusable buffer for GPU texture upload

    /**
     * Vertex count of the cached strip mesh; 0 forces the next render to rebuild it.
     */
    private var cachedVertexCount = 0
    /**
     * Zoom and bounds the cached mesh was built for; NaN never compares equal, so the first render
     * after construction or a reset always rebuilds.
     */
    private var cachedZoom = Double.NaN
    private var cachedNorthLat = Double.NaN
    private var cachedWestLon = Double.NaN
    private var cachedSouthLat = Double.NaN
    private var cachedEastLon = Double.NaN
    /**
     * Client-side vertex data passed straight to glVertexAttribPointer, which works because render
     * unbinds any array buffer before drawing.
     */
    private var cachedPosBuffer: FloatBuffer? = null
    private var cachedUvBuffer: FloatBuffer? = null

    /**
     * Builds the program and the unkeyed texture. If compiling or linking fails, it throws
     * RuntimeException with the GL info log after freeing the shaders it created.
     */
    override fun initialize() {
        // The vertex stage is compiled first; if it fails, the exception leaves before any other
        // GL object exists.
        val vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)

        // If the fragment shader fails, the vertex shader that already compiled is deleted before
        // the exception propagates, so its handle is not lost.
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
        // Deleting after the link only flags the shaders; the linked program keeps working, and
        // they are freed along with it.
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        // On link failure program is reset to 0, so render keeps returning early instead of
        // drawing with a broken program.
        if (linked[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            program = 0
            throw RuntimeException("MRMS shader link failed: $log")
        }

        // Locations are read once here; the shader compiler may drop names it does not use, and
        // those report -1.
        aPosLoc = GLES20.glGetAttribLocation(program, "aPos")
        aUvLoc = GLES20.glGetAttribLocation(program, "aUv")
        uMatrixLoc = GLES20.glGetUniformLocation(program, "uMatrix")
        uOpacityLoc = GLES20.glGetUniformLocation(program, "uOpacity")
        uSmoothingLoc = GLES20.glGetUniformLocation(program, "uSmoothing")
        uPaletteLoc = GLES20.glGetUniformLocation(program, "uPalette")
        uDbzMinLoc = GLES20.glGetUniformLocation(program, "uDbzMin")
        uDbzMaxLoc = GLES20.glGetUniformLocation(program, "uDbzMax")
        uTextureLoc = GLES20.glGetUniformLocation(program, "uTexture")
        uTexelStepLoc = GLES20.glGetUniformLocation(program, "uTexelStep")
        uProductTypeLoc = GLES20.glGetUniformLocation(program, "uProductType")
        uScaleMaxLoc = GLES20.glGetUniformLocation(program, "uScaleMax")

        // The unkeyed texture gets no storage here; glTexImage2D in uploadTexture sizes it to each
        // frame's ni × nj.
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // NEAREST because the shader samples texel centers and does its own nodata-aware
        // interpolation; hardware blending would mix the nodata byte 255 into its neighbors, and
        // R32F textures are not filterable in OpenGL ES 3.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        // Clamp-to-edge keeps grids with non-power-of-two sizes usable under ES 2 rules, and stops
        // border samples from wrapping to the opposite edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Draws the current frame. It returns without drawing until initialize has linked the program
     * and an update call has supplied meta.
     */
    override fun render(parameters: CustomLayerRenderParameters) {
        if (program == 0) return
        // Bounds and grid size come only from pendingMeta, so one of the update methods must run
        // before anything is drawn.
        val meta = pendingMeta ?: return
        // The upload happens here because GL calls must run on the thread that owns the context;
        // the update methods only stage data.
        if (dirtyTexture) {
            uploadTexture(meta)
        }

        // The map's capability state is recorded so it can be put back afterwards; depth, stencil
        // and face culling could otherwise clip or hide the flat overlay.
        val depthWasEnabled = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST)
        val stencilWasEnabled = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)
        val cullFaceWasEnabled = GLES20.glIsEnabled(GLES20.GL_CULL_FACE)

        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        // Depth writes are turned off, so the overlay leaves the depth buffer as the map had it.
        GLES20.glDepthMask(false)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        GLES20.glDisable(GLES20.GL_CULL_FACE)

        // The VAO and array buffer must be unbound for client-side arrays: with a buffer bound, GL
        // would read the FloatBuffer as an offset into that buffer, and ES 3 allows client arrays
        // only with the default VAO.
        val previousVao = IntArray(1)
        GLES30.glGetIntegerv(GLES30.GL_VERTEX_ARRAY_BINDING, previousVao, 0)
        GLES30.glBindVertexArray(0)

        val previousBuffer = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, previousBuffer, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glUseProgram(program)
        // Standard alpha blending, so transparent nodata fragments leave the map visible and
        // opacity blends the colors over it.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // The map's projection matrix arrives as doubles; it is narrowed to floats and passed
        // untransposed, in column-major order.
        val matrix = FloatArray(16)
        for (i in 0 until 16) {
            matrix[i] = parameters.projectionMatrix[i].toFloat()
        }
        val zoom = parameters.zoom

        // The mesh is rebuilt only when zoom or bounds change; panning or rotating changes only
        // the matrix, so the cached buffers are reused.
        if (cachedVertexCount == 0 ||
            zoom != cachedZoom ||
            meta.northLat != cachedNorthLat ||
            meta.westLon != cachedWestLon ||
            meta.southLat != cachedSouthLat ||
            meta.eastLon != cachedEastLon) {

            // World size in pixels at this zoom: at zoom 3, scale is 2^3 × 512 = 4096, and every
            // vertex position is a mercator result multiplied by it.
            val scale = (2.0.pow(zoom) * 512.0).toFloat()
            // The west and east edges are fixed for the whole mesh, so every strip shares the same
            // x extent.
            val westX = (mercatorX(meta.westLon) * scale).toFloat()
            val eastX = (mercatorX(meta.eastLon) * scale).toFloat()

            // Split the grid into horizontal strips so the Mercator latitude stretch is followed
            val quadRows = 192
            // 192 strips × 2 triangles × 3 vertices gives 1152 vertices, with 2 floats each of
            // position and UV, so both arrays hold 2304 floats. GL interpolates v linearly in
            // screen space across a strip, so thin strips limit how far rows drift from their
            // mercator positions.
            val totalVertices = quadRows * 6
            val posArr = FloatArray(totalVertices * 2)
            val uvArr = FloatArray(totalVertices * 2)
            var pi = 0; var ui = 0

            // Each strip's edges are latitudes interpolated linearly from north to south and then
            // projected through mercatorY; for qi = 96, v0 = 0.5 and the top edge lies at the
            // midpoint latitude.
            for (qi in 0 until quadRows) {
                val v0 = qi.toFloat() / quadRows
                val v1 = (qi + 1).toFloat() / quadRows
                val my0 = (mercatorY(meta.northLat + (meta.southLat - meta.northLat) * v0) * scale).toFloat()
                val my1 = (mercatorY(meta.northLat + (meta.southLat - meta.northLat) * v1) * scale).toFloat()

                // The first triangle is top-left, top-right, bottom-left and the second is
                // top-right, bottom-right, bottom-left, so each strip covers the full west-to-east
                // width.
                posArr[pi++] = westX; posArr[pi++] = my0
                posArr[pi++] = eastX; posArr[pi++] = my0
                posArr[pi++] = westX; posArr[pi++] = my1

                // u runs from 0 at the west edge to 1 at the east, and v from 0 at north to 1 at
                // south; the fragment shader flips v, so the texture row uploaded first lands on
                // the south edge.
                uvArr[ui++] = 0f; uvArr[ui++] = v0
                uvArr[ui++] = 1f; uvArr[ui++] = v0
                uvArr[ui++] = 0f; uvArr[ui++] = v1

                posArr[pi++] = eastX; posArr[pi++] = my0
                posArr[pi++] = eastX; posArr[pi++] = my1
                posArr[pi++] = westX; posArr[pi++] = my1

                uvArr[ui++] = 1f; uvArr[ui++] = v0
                uvArr[ui++] = 1f; uvArr[ui++] = v1
                uvArr[ui++] = 0f; uvArr[ui++] = v1
            }

            // The buffers are replaced only here, so the geometry persists until zoom or bounds
            // change or a reset zeroes cachedVertexCount.
            cachedPosBuffer = toFloatBuffer(posArr)
            cachedUvBuffer = toFloatBuffer(uvArr)
            cachedVertexCount = totalVertices

            // Recording the inputs after a rebuild lets later frames with the same zoom and bounds
            // go straight to drawing.
            cachedZoom = zoom
            cachedNorthLat = meta.northLat
            cachedWestLon = meta.westLon
            cachedSouthLat = meta.southLat
            cachedEastLon = meta.eastLon
        }

        val posBuffer = cachedPosBuffer ?: return
        val uvBuffer = cachedUvBuffer ?: return
        val vc = cachedVertexCount

        GLES20.glUniformMatrix4fv(uMatrixLoc, 1, false, matrix, 0)
        GLES20.glUniform1f(uOpacityLoc, opacity)
        // The volatile field is read once per draw.
        GLES20.glUniform1f(uSmoothingLoc, smoothingStrength)
        GLES20.glUniform1f(uPaletteLoc, paletteIndex)
        GLES20.glUniform1f(uDbzMinLoc, minDbz)
        GLES20.glUniform1f(uDbzMaxLoc, maxDbz)
        GLES20.glUniform1f(uProductTypeLoc, productTypeUniform)
        GLES20.glUniform1f(uScaleMaxLoc, scaleMaxUniform)
        // The sampler reads texture unit 0, matching the glActiveTexture call below.
        GLES20.glUniform1i(uTextureLoc, 0)
        // The texel step is 1/width and 1/height; coerceAtLeast(1) keeps a zero grid size from
        // dividing by zero. The shader inverts it back, so ni = 7000 gives 1/7000 and a texSize of
        // 7000.
        GLES20.glUniform2f(
            uTexelStepLoc,
            1.0f / meta.ni.toFloat().coerceAtLeast(1.0f),
            1.0f / meta.nj.toFloat().coerceAtLeast(1.0f)
        )
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Looking the key up with get also marks the entry as most recently used in the
        // access-ordered map, which moves a texture being shown away from the eviction end.
        val ringEntry = activeRingKey?.let { textureRing[it] }
        // Falls back to the unkeyed texture when no key is active or the key has no entry, as
        // after contextLost or an eviction.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ringEntry?.textureId ?: textureId)

        if (aPosLoc >= 0) {
            // The position is rewound because glVertexAttribPointer reads from the buffer's
            // current position.
            posBuffer.position(0)
            GLES20.glEnableVertexAttribArray(aPosLoc)
            GLES20.glVertexAttribPointer(aPosLoc, 2, GLES20.GL_FLOAT, false, 0, posBuffer)
        }
        if (aUvLoc >= 0) {
            uvBuffer.position(0)
            GLES20.glEnableVertexAttribArray(aUvLoc)
            GLES20.glVertexAttribPointer(aUvLoc, 2, GLES20.GL_FLOAT, false, 0, uvBuffer)
        }

        // Draws every strip as independent triangles: 1152 vertices for the 192-strip mesh.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vc)

        // The arrays are disabled again, so the map's later draws do not read these client
        // pointers.
        if (aPosLoc >= 0) GLES20.glDisableVertexAttribArray(aPosLoc)
        if (aUvLoc >= 0) GLES20.glDisableVertexAttribArray(aUvLoc)

        // Restores the bindings read before the draw, so the map's own rendering continues with
        // its own VAO and buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, previousBuffer[0])
        GLES30.glBindVertexArray(previousVao[0])

        // The depth mask is set back to true rather than to a saved value; the three capabilities
        // return to whatever was recorded before the draw.
        GLES20.glDepthMask(true)
        if (depthWasEnabled) GLES20.glEnable(GLES20.GL_DEPTH_TEST) else GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        if (stencilWasEnabled) GLES20.glEnable(GLES20.GL_STENCIL_TEST) else GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        if (cullFaceWasEnabled) GLES20.glEnable(GLES20.GL_CULL_FACE) else GLES20.glDisable(GLES20.GL_CULL_FACE)
    }

    /**
     * Frees the program and all textures while the context is still valid, and resets the handles,
     * cached mesh and locations so a later initialize builds them again. Staged frame data, meta
     * and display settings are kept.
     */
    override fun deinitialize() {
        if (program != 0) {
            GLES20.glDeleteProgram(program)
            program = 0
        }
        if (textureId != 0) {
            val textures = intArrayOf(textureId)
            GLES20.glDeleteTextures(1, textures, 0)
            textureId = 0
        }
        // Every ring texture is deleted before the map is cleared; clearing alone would drop the
        // ids without freeing them.
        for (entry in textureRing.values) {
            GLES20.glDeleteTextures(1, intArrayOf(entry.textureId), 0)
        }
        textureRing.clear()
        activeRingKey = null

        cachedPosBuffer = null
        cachedUvBuffer = null
        // Zeroing the count is enough to force a mesh rebuild on the next render, even though the
        // cached bounds keep their values.
        cachedVertexCount = 0
        cachedZoom = Double.NaN

        // Locations go back to -1 until the next initialize reads them from the newly linked
        // program.
        aPosLoc = -1
        aUvLoc = -1
        uMatrixLoc = -1
        uOpacityLoc = -1
        uSmoothingLoc = -1
        uPaletteLoc = -1
        uDbzMinLoc = -1
        uDbzMaxLoc = -1
        uTextureLoc = -1
        uTexelStepLoc = -1
        uProductTypeLoc = -1
        uScaleMaxLoc = -1
    }

    /**
     * The context and its objects are already gone, so the handles are only forgotten and no GL
     * calls are made. Staged data, meta and settings remain.
     */
    override fun contextLost() {
        program = 0
        textureId = 0
        // Ring ids are forgotten with the context, so hasTextureForKey reports false for every key
        // until frames are uploaded again.
        textureRing.clear()
        activeRingKey = null
        cachedPosBuffer = null
        cachedUvBuffer = null
        cachedVertexCount = 0
        cachedZoom = Double.NaN
    }

    /**
     * Stages an unkeyed frame for upload into textureId on the next render. The array is kept as
     * given and copied only at that render, so it must hold ni × nj bytes, or four times that for
     * product type 3.
     */
    fun updateFrame(values: ByteArray, meta: RendererMeta) {
        pendingValues = values
        pendingDirectBuffer = null
        pendingMeta = meta
        // The next render uploads these bytes even if an identical frame was shown before.
        dirtyTexture = true
        activeRingKey = null  // Use the single upload texture, not the ring
    }

    /**
     * containsKey does not change the access order, so checking a key does not protect its entry
     * from eviction.
     */
    fun hasTextureForKey(key: String): Boolean = textureRing.containsKey(key)

    /**
     * Shows a ring texture that is already stored and drops any staged bytes. pendingMeta is left
     * as is, so bounds and texel step still come from the last meta given to an update call; a key
     * absent from the ring makes render fall back to textureId.
     */
    fun bindRingTexture(key: String) {
        activeRingKey = key
        // Clearing dirtyTexture stops an earlier staged frame from being uploaded into the newly
        // active key's texture.
        dirtyTexture = false
        pendingValues = null
        pendingDirectBuffer = null
    }

    /**
     * Stages a keyed frame. If the ring already holds a texture for key with the same ni, nj and
     * current productTypeUniform, that texture is reused and values are ignored even if they
     * differ; otherwise the bytes go into a new texture that replaces the key's entry.
     */
    fun updateFrameWithKey(key: String, values: ByteArray, meta: RendererMeta) {
        // Meta is stored in both branches, so the quad and texel step follow the new frame even
        // when no upload happens.
        pendingMeta = meta
        // This get also refreshes the key's place in the least-recently-used order.
        val existing = textureRing[key]
        if (existing != null &&
            existing.ni == meta.ni &&
            existing.nj == meta.nj &&
            existing.productType == productTypeUniform.toInt()) {
            activeRingKey = key
            dirtyTexture = false
            pendingValues = null
            return
        }
        pendingValues = values
        // The direct buffer must be cleared because uploadTexture would otherwise prefer it over
        // these values.
        pendingDirectBuffer = null
        activeRingKey = key
        dirtyTexture = true
    }

    /**
     * Staged copy held in the shared upload buffer; only updateFrameFromDirectBuffer sets it, and
     * it is the same object as uploadBuffer.
     */
    private var pendingDirectBuffer: ByteBuffer? = null

    /**
     * Like updateFrameWithKey, but it copies size bytes starting at offset out of buffer at once,
     * so the caller may reuse its buffer after the call returns. The caller's buffer is left with
     * both its position and limit at offset + size.
     */
    fun updateFrameFromDirectBuffer(key: String, buffer: ByteBuffer, offset: Int, size: Int, meta: RendererMeta) {
        pendingMeta = meta
        val existing = textureRing[key]
        if (existing != null &&
            existing.ni == meta.ni &&
            existing.nj == meta.nj &&
            existing.productType == productTypeUniform.toInt()) {
            activeRingKey = key
            dirtyTexture = false
            pendingValues = null
            pendingDirectBuffer = null
            return
        }
        // Because one upload buffer is reused, a second frame staged before render overwrites the
        // first; only the latest is uploaded.
        val buf = getOrCreateUploadBuffer(size)
        buffer.position(offset)
        // limit throws IllegalArgumentException if offset + size exceeds the source buffer's
        // capacity, and position throws if offset is beyond the limit already set.
        buffer.limit(offset + size)
        buf.put(buffer)
        // flip sets the limit to the number of bytes written and the position to 0, which is the
        // range glTexImage2D reads.
        buf.flip()
        pendingDirectBuffer = buf
        pendingValues = null
        activeRingKey = key
        dirtyTexture = true
    }

    /**
     * Clamped to 0..1 and multiplied into each fragment's alpha; for example, 1.4 becomes 1.
     */
    fun updateOpacity(value: Double) {
        opacity = value.toFloat().coerceIn(0f, 1f)
    }

    /**
     * Clamped to 0..7; the shader rounds it, so 2.4 draws as level 2 and 0.4 as level 0, which is
     * pure nearest-neighbor sampling.
     */
    fun updateSmoothing(value: Double) {
        smoothingStrength = value.toFloat().coerceIn(0f, 7f)
    }

    /**
     * Maps a palette name to the index radarColor tests; unknown names fall back to 0, the classic
     * ramp. Indices 10 and 11 both pass every threshold in radarColor and draw with
     * level2ReflectivityColor; velocity colors are chosen by product type 4 instead.
     */
    fun updatePalette(palette: String) {
        paletteIndex = when (palette) {
            "awips2"            -> 4f
            "wunderground"      -> 6f
            "style1"            -> 1f
            "style2"            -> 2f
            "style3"            -> 3f
            "pivotal"           -> 5f
            "nssl"              -> 7f
            "teal"              -> 9f
            "level2Velocity"    -> 11f
            "rainbow"           -> 8f
            "level2Reflectivity"-> 10f
            else                -> 0f
        }
    }

    /**
     * Both ends are clamped to ±140 and then ordered, so updateDbzRange(50.0, 10.0) keeps 10..50;
     * the shader applies this range only on the dBZ path.
     */
    fun updateDbzRange(min: Double, max: Double) {
        val minValue = min.toFloat().coerceIn(-140f, 140f)
        val maxValue = max.toFloat().coerceIn(-140f, 140f)
        minDbz = minOf(minValue, maxValue)
        maxDbz = maxOf(minValue, maxValue)
    }

    /**
     * Call this before a keyed update, because the ring reuse check compares stored entries
     * against productTypeUniform; type 3 also switches the next upload to 32-bit floats.
     */
    fun updateProductType(type: Int, scaleMax: Float) {
        productTypeUniform = type.toFloat()
        scaleMaxUniform = scaleMax
    }

    /**
     * Returns the shared direct buffer, cleared for writing; a new one is allocated only when
     * minSize exceeds the current capacity, and the old one is then dropped. Byte order affects
     * only multi-byte puts, and the copies here are byte-for-byte.
     */
    private fun getOrCreateUploadBuffer(minSize: Int): ByteBuffer {
        val existing = uploadBuffer
        if (existing != null && existing.capacity() >= minSize) {
            existing.clear()
            return existing
        }
        // allocateDirect memory sits outside the Java heap and is released only when the buffer
        // object is collected.
        val newBuffer = ByteBuffer.allocateDirect(minSize).order(ByteOrder.LITTLE_ENDIAN)
        uploadBuffer = newBuffer
        return newBuffer
    }

    /**
     * Uploads the staged bytes for meta, into a new ring texture when a key is active and into
     * textureId otherwise, then clears the staged state. It does nothing when nothing is staged.
     */
    private fun uploadTexture(meta: RendererMeta) {
        // Product type 3 means four-byte floats per cell; every other type uploads one byte per
        // cell.
        val isFloat32 = productTypeUniform.toInt() == 3
        val directBuf = pendingDirectBuffer
        val values = pendingValues
        val srcBuffer: ByteBuffer
        if (directBuf != null) {
            srcBuffer = directBuf
        } else if (values != null) {
            val buf = getOrCreateUploadBuffer(values.size)
            buf.put(values)
            buf.flip()
            srcBuffer = buf
        } else {
            return
        }
        // A keyed upload always creates a new texture instead of overwriting the old one for that
        // key.
        val ringKey = activeRingKey
        if (ringKey != null) {
            // New ring textures get the same nearest and clamp parameters that initialize gives
            // textureId.
            val newTexId = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, newTexId)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // Alignment 1 for byte grids lets GL read rows of any width, such as an odd ni,
            // without padding; float rows are always a multiple of 4 bytes.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, if (isFloat32) 4 else 1)
            // Single-channel storage: R8 for bytes, which the shader reads back as value/255 and
            // multiplies by 255, or R32F for floats, which it reads as raw values.
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, if (isFloat32) GLES30.GL_R32F else GLES30.GL_R8,
                meta.ni, meta.nj, 0,
                GLES30.GL_RED, if (isFloat32) GLES20.GL_FLOAT else GLES20.GL_UNSIGNED_BYTE,
                srcBuffer
            )
            // Removing first and then checking the size means replacing an existing key never
            // evicts another entry, and the ring holds at most 30 after insertion.
            val previousEntry = textureRing.remove(ringKey)
            if (previousEntry != null) {
                // The superseded texture for the same key is deleted here, so replacing a key does
                // not leave its old id allocated.
                GLES20.glDeleteTextures(1, intArrayOf(previousEntry.textureId), 0)
            }
            // With 30 entries, the first in iteration order is the least recently accessed one;
            // its texture is deleted to make room.
            if (textureRing.size >= RING_BUFFER_SIZE) {
                val eldestEntry = textureRing.entries.iterator().next()
                GLES20.glDeleteTextures(1, intArrayOf(eldestEntry.value.textureId), 0)
                textureRing.remove(eldestEntry.key)
            }
            // Stores the grid size and product type used by the reuse checks in the update
            // methods; inserting last makes the key the most recently used.
            textureRing[ringKey] = RingEntry(newTexId, meta.ni, meta.nj, productTypeUniform.toInt())
        } else {
            // With no texture to fill, as before initialize or after contextLost, the staged data
            // stays pending and dirtyTexture stays set.
            if (textureId == 0) return
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, if (isFloat32) 4 else 1)
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, if (isFloat32) GLES30.GL_R32F else GLES30.GL_R8,
                meta.ni, meta.nj, 0,
                GLES30.GL_RED, if (isFloat32) GLES20.GL_FLOAT else GLES20.GL_UNSIGNED_BYTE,
                srcBuffer
            )
        }
        // Clearing here means one staged frame causes at most one upload.
        dirtyTexture = false
        pendingValues = null
        pendingDirectBuffer = null
    }

    /**
     * Compiles one shader stage and returns its handle; on failure the shader is deleted and a
     * RuntimeException carries the info log.
     */
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        // GL_COMPILE_STATUS reads 0 on failure; the info log is read before deleting the shader,
        // since it cannot be read afterwards.
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw RuntimeException("MRMS shader compile failed: $log")
        }
        return shader
    }

    /**
     * precipColor rescales before choosing a color: percent products with uScaleMax near 100 are
     * multiplied by 0.1, the listed inch-style maxima keep raw values, and other maxima map to
     * 0..40, so with uScaleMax 80 a value of 40 becomes 20. Bands above 10 appear only when
     * uScaleMax exceeds 15, 23, 31 or 39, so with uScaleMax 12 a value of 11 gets the final pale
     * purple. rampColor interpolates linearly, so classic 37.5 dBZ sits halfway between its 35 and
     * 40 colors.
     */
    companion object {
        /**
         * GLSL ES 1.00 vertex stage: passes the UVs through and transforms the mercator pixel
         * positions by uMatrix, with z fixed at 0 for the flat layer.
         */
        private const val VERTEX_SHADER = """
          attribute vec2 aPos;
          attribute vec2 aUv;
          uniform mat4 uMatrix;
          varying vec2 vUv;
          void main() {
            vUv = aUv;
            gl_Position = uMatrix * vec4(aPos, 0.0, 1.0);
          }
        """

        /**
         * Reads each fragment's nearest texel by index, treats byte 255 as nodata, and decodes by
         * product type: dBZ = encoded − 32 (72 → 40 dBZ), precip = encoded/254 × uScaleMax, and
         * velocity = (encoded/254 × 2 − 1) × uScaleMax (127 → 0). Types 2 and 3 always use the
         * nearest texel; floats that are NaN, above 1e38 in magnitude, or ≤ 0 are transparent.
         * Otherwise smoothing level L mixes the nearest value with a bilinear average that skips
         * nodata corners, using t = sqrt(L/7) (L = 1 → 0.38), and scales alpha by mix(1,
         * weight^1.2, t).
         */
        private const val FRAGMENT_SHADER = """
          precision highp float;
          varying vec2 vUv;
          uniform sampler2D uTexture;
          uniform float uOpacity;
          uniform float uSmoothing;
          uniform float uPalette;
          uniform float uDbzMin;
          uniform float uDbzMax;
          uniform vec2 uTexelStep;
          uniform float uProductType;  // 0 = dBZ, 1 = precip
          uniform float uScaleMax;     // precip: real-unit value at uint8=254

          vec4 rampColor(float dbz, float lo, float hi, vec3 c0, vec3 c1, float opacity) {
            float t = clamp((dbz - lo) / max(hi - lo, 0.0001), 0.0, 1.0);
            return vec4(mix(c0, c1, t), opacity);
          }

          // Classic: BR default (new table)
          vec4 classicColor(float dbz, float opacity) {
            if (dbz < -5.0)  return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < 0.0)   return rampColor(dbz, -5.0, 0.0, vec3(0.412, 0.310, 0.412), vec3(0.004, 0.953, 0.969), opacity);
            if (dbz < 3.5)   return rampColor(dbz, 0.0, 3.5, vec3(0.004, 0.953, 0.969), vec3(0.059, 0.765, 0.749), opacity);
            if (dbz < 12.5)  return rampColor(dbz, 3.5, 12.5, vec3(0.059, 0.765, 0.749), vec3(0.027, 0.596, 1.000), opacity);
            if (dbz < 14.5)  return rampColor(dbz, 12.5, 14.5, vec3(0.027, 0.596, 1.000), vec3(0.145, 0.882, 0.490), opacity);
            if (dbz < 20.0)  return rampColor(dbz, 14.5, 20.0, vec3(0.145, 0.882, 0.490), vec3(0.102, 0.733, 0.353), opacity);
            if (dbz < 30.0)  return rampColor(dbz, 20.0, 30.0, vec3(0.102, 0.733, 0.353), vec3(0.031, 0.471, 0.106), opacity);
            if (dbz < 34.0)  return rampColor(dbz, 30.0, 34.0, vec3(0.031, 0.471, 0.106), vec3(0.502, 0.686, 0.075), opacity);
            if (dbz < 35.0)  return rampColor(dbz, 34.0, 35.0, vec3(0.502, 0.686, 0.075), vec3(1.000, 0.969, 0.110), opacity);
            if (dbz < 40.0)  return rampColor(dbz, 35.0, 40.0, vec3(1.000, 0.969, 0.110), vec3(1.000, 0.616, 0.000), opacity);
            if (dbz < 44.5)  return rampColor(dbz, 40.0, 44.5, vec3(1.000, 0.616, 0.000), vec3(1.000, 0.000, 0.000), opacity);
            if (dbz < 50.0)  return rampColor(dbz, 44.5, 50.0, vec3(1.000, 0.000, 0.000), vec3(0.765, 0.000, 0.000), opacity);
            if (dbz < 54.0)  return rampColor(dbz, 50.0, 54.0, vec3(0.765, 0.000, 0.000), vec3(0.604, 0.000, 0.000), opacity);
            if (dbz < 54.5)  return rampColor(dbz, 54.0, 54.5, vec3(0.604, 0.000, 0.000), vec3(0.706, 0.000, 0.706), opacity);
            if (dbz < 60.5)  return rampColor(dbz, 54.5, 60.5, vec3(0.706, 0.000, 0.706), vec3(0.992, 0.459, 0.953), opacity);
            if (dbz < 66.0)  return rampColor(dbz, 60.5, 66.0, vec3(0.992, 0.459, 0.953), vec3(0.114, 0.118, 0.114), opacity);
            if (dbz < 80.0)  return rampColor(dbz, 66.0, 80.0, vec3(0.114, 0.118, 0.114), vec3(0.557, 0.557, 0.557), opacity);
            if (dbz < 94.0)  return rampColor(dbz, 80.0, 94.0, vec3(0.557, 0.557, 0.557), vec3(0.996, 0.996, 0.996), opacity);
            if (dbz < 100.0) return rampColor(dbz, 94.0, 100.0, vec3(0.996, 0.996, 0.996), vec3(1.000, 1.000, 1.000), opacity);
            return vec4(1.0, 1.0, 1.0, opacity);
          }

          // Style 1: NWS-style
          vec4 style1Color(float dbz, float opacity) {
            if (dbz < -28.0) return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < -25.0) return vec4(0.800, 1.000, 1.000, opacity);
            if (dbz < -20.0) return vec4(0.800, 0.600, 0.800, opacity);
            if (dbz < -15.0) return vec4(0.600, 0.400, 0.600, opacity);
            if (dbz < -10.0) return vec4(0.400, 0.200, 0.400, opacity);
            if (dbz < -5.0)  return vec4(0.800, 0.800, 0.600, opacity);
            if (dbz < 0.0)   return vec4(0.600, 0.600, 0.400, opacity);
            if (dbz < 5.0)   return vec4(0.400, 0.400, 0.200, opacity);
            if (dbz < 10.0)  return vec4(0.400, 1.000, 1.000, opacity);
            if (dbz < 15.0)  return vec4(0.200, 0.600, 1.000, opacity);
            if (dbz < 20.0)  return vec4(0.000, 0.000, 1.000, opacity);
            if (dbz < 25.0)  return vec4(0.000, 1.000, 0.000, opacity);
            if (dbz < 30.0)  return vec4(0.000, 0.800, 0.000, opacity);
            if (dbz < 35.0)  return vec4(0.000, 0.600, 0.000, opacity);
            if (dbz < 40.0)  return vec4(1.000, 1.000, 0.000, opacity);
            if (dbz < 45.0)  return vec4(1.000, 0.800, 0.000, opacity);
            if (dbz < 50.0)  return vec4(1.000, 0.408, 0.000, opacity);
            if (dbz < 55.0)  return vec4(1.000, 0.000, 0.000, opacity);
            if (dbz < 60.0)  return vec4(0.800, 0.200, 0.000, opacity);
            if (dbz < 65.0)  return vec4(0.600, 0.000, 0.000, opacity);
            if (dbz < 70.0)  return vec4(1.000, 0.000, 1.000, opacity);
            if (dbz < 75.0)  return vec4(0.600, 0.200, 0.800, opacity);
            return vec4(1.0, 1.0, 1.0, opacity);
          }

          // Style 2: dBZ step 5, green to magenta; 0/5 = light
          vec4 style2Color(float dbz, float opacity) {
            if (dbz < 0.0)   return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < 2.5)   return rampColor(dbz, 0.0, 2.5, vec3(0.941, 0.973, 1.000), vec3(0.706, 0.863, 0.902), opacity);
            if (dbz < 7.5)   return rampColor(dbz, 2.5, 7.5, vec3(0.706, 0.863, 0.902), vec3(0.271, 0.718, 0.259), opacity);
            if (dbz < 12.5)  return rampColor(dbz, 7.5, 12.5, vec3(0.271, 0.718, 0.259), vec3(0.220, 0.608, 0.243), opacity);
            if (dbz < 17.5)  return rampColor(dbz, 12.5, 17.5, vec3(0.220, 0.608, 0.243), vec3(0.122, 0.435, 0.141), opacity);
            if (dbz < 22.5)  return rampColor(dbz, 17.5, 22.5, vec3(0.122, 0.435, 0.141), vec3(0.059, 0.337, 0.047), opacity);
            if (dbz < 27.5)  return rampColor(dbz, 22.5, 27.5, vec3(0.059, 0.337, 0.047), vec3(0.004, 0.212, 0.000), opacity);
            if (dbz < 32.5)  return rampColor(dbz, 27.5, 32.5, vec3(0.004, 0.212, 0.000), vec3(1.000, 0.973, 0.008), opacity);
            if (dbz < 37.5)  return rampColor(dbz, 32.5, 37.5, vec3(1.000, 0.973, 0.008), vec3(1.000, 0.541, 0.008), opacity);
            if (dbz < 42.5)  return rampColor(dbz, 37.5, 42.5, vec3(1.000, 0.541, 0.008), vec3(1.000, 0.114, 0.012), opacity);
            if (dbz < 47.5)  return rampColor(dbz, 42.5, 47.5, vec3(1.000, 0.114, 0.012), vec3(0.486, 0.012, 0.012), opacity);
            if (dbz < 52.5)  return rampColor(dbz, 47.5, 52.5, vec3(0.486, 0.012, 0.012), vec3(0.643, 0.016, 0.612), opacity);
            if (dbz < 57.5)  return rampColor(dbz, 52.5, 57.5, vec3(0.643, 0.016, 0.612), vec3(1.000, 0.353, 1.000), opacity);
            if (dbz < 62.5)  return rampColor(dbz, 57.5, 62.5, vec3(1.000, 0.353, 1.000), vec3(1.000, 0.322, 1.000), opacity);
            if (dbz < 67.5)  return rampColor(dbz, 62.5, 67.5, vec3(1.000, 0.322, 1.000), vec3(1.000, 0.478, 1.000), opacity);
            if (dbz < 72.5)  return rampColor(dbz, 67.5, 72.5, vec3(1.000, 0.478, 1.000), vec3(1.000, 0.741, 1.000), opacity);
            if (dbz < 77.5)  return rampColor(dbz, 72.5, 77.5, vec3(1.000, 0.741, 1.000), vec3(1.000, 0.925, 1.000), opacity);
            if (dbz < 82.5)  return rampColor(dbz, 77.5, 82.5, vec3(1.000, 0.925, 1.000), vec3(1.000, 0.925, 1.000), opacity);
            return vec4(1.0, 0.925, 1.0, opacity);
          }

          // Style 3
          vec4 style3Color(float dbz, float opacity) {
            if (dbz < -5.0)  return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < 5.0)   return vec4(0.239, 0.012, 0.306, opacity);
            if (dbz < 17.5)  return vec4(0.255, 0.255, 0.255, opacity);
            if (dbz < 22.5)  return vec4(0.667, 0.667, 0.667, opacity);
            if (dbz < 32.5)  return vec4(0.043, 0.933, 0.086, opacity);
            if (dbz < 37.5)  return vec4(0.024, 0.584, 0.055, opacity);
            if (dbz < 42.5)  return vec4(1.000, 1.000, 0.000, opacity);
            if (dbz < 48.5)  return vec4(1.000, 0.800, 0.000, opacity);
            if (dbz < 51.5)  return vec4(1.000, 0.502, 0.000, opacity);
            if (dbz < 58.5)  return vec4(1.000, 0.000, 0.000, opacity);
            if (dbz < 61.5)  return vec4(0.451, 0.000, 0.000, opacity);
            if (dbz < 66.5)  return vec4(0.435, 0.000, 0.286, opacity);
            if (dbz < 75.0)  return vec4(0.702, 0.341, 0.945, opacity);
            if (dbz < 85.0)  return vec4(1.000, 1.000, 1.000, opacity);
            return vec4(0.0, 0.0, 0.0, opacity);
          }

          vec4 awips2Color(float dbz, float opacity) {
            if (dbz < -30.0) return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < -20.0) return rampColor(dbz, -30.0, -20.0, vec3(0.455, 0.306, 0.678), vec3(0.588, 0.588, 0.322), opacity);
            if (dbz < -10.0) return rampColor(dbz, -20.0, -10.0, vec3(0.588, 0.588, 0.322), vec3(0.800, 0.816, 0.686), opacity);
            if (dbz < 0.0)   return rampColor(dbz, -10.0, 0.0, vec3(0.800, 0.816, 0.686), vec3(0.263, 0.369, 0.627), opacity);
            if (dbz < 15.0)  return rampColor(dbz, 0.0, 15.0, vec3(0.263, 0.369, 0.627), vec3(0.416, 0.816, 0.894), opacity);
            if (dbz < 20.0)  return rampColor(dbz, 15.0, 20.0, vec3(0.416, 0.816, 0.894), vec3(0.078, 0.902, 0.078), opacity);
            if (dbz < 34.0)  return rampColor(dbz, 20.0, 34.0, vec3(0.078, 0.902, 0.078), vec3(0.039, 0.314, 0.0), opacity);
            if (dbz < 40.0)  return rampColor(dbz, 34.0, 40.0, vec3(0.039, 0.314, 0.0), vec3(1.0, 0.882, 0.0), opacity);
            if (dbz < 45.0)  return rampColor(dbz, 40.0, 45.0, vec3(1.0, 0.882, 0.0), vec3(1.0, 0.502, 0.0), opacity);
            if (dbz < 50.0)  return rampColor(dbz, 45.0, 50.0, vec3(1.0, 0.502, 0.0), vec3(1.0, 0.0, 0.0), opacity);
            if (dbz < 55.0)  return rampColor(dbz, 50.0, 55.0, vec3(1.0, 0.0, 0.0), vec3(0.0, 0.0, 0.0), opacity);
            if (dbz < 60.0)  return rampColor(dbz, 55.0, 60.0, vec3(0.0, 0.0, 0.0), vec3(1.0, 1.0, 1.0), opacity);
            if (dbz < 65.0)  return rampColor(dbz, 60.0, 65.0, vec3(1.0, 1.0, 1.0), vec3(1.0, 0.573, 1.0), opacity);
            if (dbz < 70.0)  return rampColor(dbz, 65.0, 70.0, vec3(1.0, 0.459, 1.0), vec3(0.882, 0.043, 0.890), opacity);
            if (dbz < 75.0)  return rampColor(dbz, 70.0, 75.0, vec3(0.698, 0.0, 1.0), vec3(0.388, 0.0, 0.839), opacity);
            if (dbz < 80.0)  return rampColor(dbz, 75.0, 80.0, vec3(0.020, 0.925, 0.941), vec3(0.004, 0.125, 0.125), opacity);
            return vec4(0.0, 0.0, 0.0, opacity);
          }

          vec4 pivotalColor(float dbz, float opacity) {
            if (dbz < 10.0)  return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < 12.5)  return rampColor(dbz, 10.0, 12.5, vec3(0.847, 0.886, 0.953), vec3(0.694, 0.773, 0.902), opacity);
            if (dbz < 17.5)  return rampColor(dbz, 12.5, 17.5, vec3(0.694, 0.773, 0.902), vec3(0.384, 0.541, 0.804), opacity);
            if (dbz < 22.5)  return rampColor(dbz, 17.5, 22.5, vec3(0.384, 0.541, 0.804), vec3(0.078, 0.314, 0.706), opacity);
            if (dbz < 27.5)  return rampColor(dbz, 22.5, 27.5, vec3(0.078, 0.314, 0.706), vec3(0.059, 0.314, 0.373), opacity);
            if (dbz < 32.5)  return rampColor(dbz, 27.5, 32.5, vec3(0.259, 0.459, 0.427), vec3(0.463, 0.604, 0.486), opacity);
            if (dbz < 37.5)  return rampColor(dbz, 32.5, 37.5, vec3(0.463, 0.604, 0.486), vec3(0.663, 0.753, 0.541), opacity);
            if (dbz < 42.5)  return rampColor(dbz, 37.5, 42.5, vec3(1.0, 0.953, 0.443), vec3(0.965, 0.827, 0.353), opacity);
            if (dbz < 47.5)  return rampColor(dbz, 42.5, 47.5, vec3(0.929, 0.702, 0.267), vec3(0.859, 0.329, 0.0), opacity);
            if (dbz < 52.5)  return rampColor(dbz, 47.5, 52.5, vec3(0.824, 0.0, 0.0), vec3(0.631, 0.008, 0.020), opacity);
            if (dbz < 57.5)  return rampColor(dbz, 52.5, 57.5, vec3(0.631, 0.008, 0.020), vec3(0.463, 0.012, 0.039), opacity);
            if (dbz < 62.5)  return rampColor(dbz, 57.5, 62.5, vec3(0.463, 0.012, 0.039), vec3(0.627, 0.216, 0.686), opacity);
            if (dbz < 67.5)  return rampColor(dbz, 62.5, 67.5, vec3(0.506, 0.145, 0.631), vec3(0.380, 0.071, 0.576), opacity);
            if (dbz < 70.0)  return rampColor(dbz, 67.5, 70.0, vec3(0.510, 0.510, 0.510), vec3(0.706, 0.706, 0.706), opacity);
            return vec4(0.902, 0.902, 0.902, opacity);
          }

          vec4 wundergroundColor(float dbz, float opacity) {
            if (dbz < 10.0)  return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < 15.0)  return rampColor(dbz, 10.0, 15.0, vec3(0.0, 0.882, 0.510), vec3(0.0, 0.784, 0.333), opacity);
            if (dbz < 25.0)  return rampColor(dbz, 15.0, 25.0, vec3(0.0, 0.784, 0.333), vec3(0.0, 0.373, 0.176), opacity);
            if (dbz < 30.0)  return rampColor(dbz, 25.0, 30.0, vec3(0.0, 0.373, 0.176), vec3(1.0, 0.922, 0.0), opacity);
            if (dbz < 40.0)  return rampColor(dbz, 30.0, 40.0, vec3(1.0, 0.922, 0.0), vec3(0.980, 0.549, 0.0), opacity);
            if (dbz < 50.0)  return rampColor(dbz, 40.0, 50.0, vec3(1.0, 0.549, 0.157), vec3(0.902, 0.0, 0.0), opacity);
            if (dbz < 60.0)  return rampColor(dbz, 50.0, 60.0, vec3(0.902, 0.0, 0.0), vec3(0.510, 0.0, 0.0), opacity);
            if (dbz < 65.0)  return rampColor(dbz, 60.0, 65.0, vec3(0.510, 0.0, 0.0), vec3(0.314, 0.0, 0.0), opacity);
            if (dbz < 70.0)  return rampColor(dbz, 65.0, 70.0, vec3(0.314, 0.0, 0.0), vec3(0.749, 0.165, 0.498), opacity);
            if (dbz < 80.0)  return rampColor(dbz, 70.0, 80.0, vec3(0.749, 0.165, 0.498), vec3(1.0, 0.333, 1.0), opacity);
            if (dbz < 90.0)  return rampColor(dbz, 80.0, 90.0, vec3(1.0, 0.478, 1.0), vec3(1.0, 0.702, 1.0), opacity);
            return vec4(1.0, 0.851, 1.0, opacity);
          }

          vec4 nsslColor(float dbz, float opacity) {
            if (dbz < -15.0) return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < -5.0)  return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < 5.0)   return rampColor(dbz, -5.0, 5.0, vec3(0.239, 0.012, 0.306), vec3(0.216, 0.216, 0.216), opacity);
            if (dbz < 15.0)  return rampColor(dbz, 5.0, 15.0, vec3(0.216, 0.216, 0.216), vec3(0.588, 0.588, 0.588), opacity);
            if (dbz < 20.0)  return rampColor(dbz, 15.0, 20.0, vec3(0.588, 0.588, 0.588), vec3(0.408, 0.953, 0.380), opacity);
            if (dbz < 25.0)  return rampColor(dbz, 20.0, 25.0, vec3(0.408, 0.953, 0.380), vec3(0.141, 0.749, 0.161), opacity);
            if (dbz < 32.5)  return rampColor(dbz, 25.0, 32.5, vec3(0.141, 0.749, 0.161), vec3(0.0, 0.431, 0.0), opacity);
            if (dbz < 37.5)  return rampColor(dbz, 32.5, 37.5, vec3(0.0, 0.431, 0.0), vec3(1.0, 1.0, 0.0), opacity);
            if (dbz < 48.5)  return rampColor(dbz, 37.5, 48.5, vec3(1.0, 1.0, 0.0), vec3(1.0, 0.569, 0.0), opacity);
            if (dbz < 51.5)  return rampColor(dbz, 48.5, 51.5, vec3(1.0, 0.569, 0.0), vec3(1.0, 0.0, 0.0), opacity);
            if (dbz < 57.5)  return rampColor(dbz, 51.5, 57.5, vec3(1.0, 0.0, 0.0), vec3(0.588, 0.0, 0.0), opacity);
            if (dbz < 62.5)  return rampColor(dbz, 57.5, 62.5, vec3(0.588, 0.0, 0.0), vec3(0.533, 0.0, 0.510), opacity);
            if (dbz < 72.5)  return rampColor(dbz, 62.5, 72.5, vec3(0.533, 0.0, 0.510), vec3(0.016, 0.788, 0.788), opacity);
            if (dbz < 77.5)  return rampColor(dbz, 72.5, 77.5, vec3(0.016, 0.788, 0.788), vec3(1.0, 1.0, 1.0), opacity);
            if (dbz < 85.0)  return rampColor(dbz, 77.5, 85.0, vec3(1.0, 1.0, 1.0), vec3(0.0, 0.0, 0.0), opacity);
            return vec4(0.0, 0.0, 0.0, opacity);
          }

          vec4 rainbowColor(float dbz, float opacity) {
            if (dbz < -30.0) return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < -10.0) return rampColor(dbz, -30.0, -10.0, vec3(0.945, 0.945, 0.945), vec3(0.255, 0.255, 0.255), opacity);
            if (dbz < -5.0)  return rampColor(dbz, -10.0, -5.0, vec3(0.255, 0.255, 0.255), vec3(0.145, 0.224, 0.235), opacity);
            if (dbz < 5.0)   return rampColor(dbz, -5.0, 5.0, vec3(0.145, 0.224, 0.235), vec3(0.192, 0.412, 0.478), opacity);
            if (dbz < 10.0)  return rampColor(dbz, 5.0, 10.0, vec3(0.192, 0.412, 0.478), vec3(0.322, 0.565, 0.659), opacity);
            if (dbz < 20.0)  return rampColor(dbz, 10.0, 20.0, vec3(0.322, 0.565, 0.659), vec3(0.506, 0.816, 0.867), opacity);
            if (dbz < 25.0)  return rampColor(dbz, 20.0, 25.0, vec3(0.506, 0.816, 0.867), vec3(0.145, 0.639, 0.196), opacity);
            if (dbz < 35.0)  return rampColor(dbz, 25.0, 35.0, vec3(0.145, 0.639, 0.196), vec3(0.098, 0.420, 0.059), opacity);
            if (dbz < 40.0)  return rampColor(dbz, 35.0, 40.0, vec3(0.098, 0.420, 0.059), vec3(0.922, 0.808, 0.106), opacity);
            if (dbz < 45.0)  return rampColor(dbz, 40.0, 45.0, vec3(0.922, 0.808, 0.106), vec3(0.965, 0.443, 0.008), opacity);
            if (dbz < 50.0)  return rampColor(dbz, 45.0, 50.0, vec3(0.965, 0.443, 0.008), vec3(0.906, 0.0, 0.133), opacity);
            if (dbz < 58.0)  return rampColor(dbz, 50.0, 58.0, vec3(0.906, 0.0, 0.133), vec3(0.529, 0.0, 0.0), opacity);
            if (dbz < 60.0)  return rampColor(dbz, 58.0, 60.0, vec3(0.529, 0.0, 0.0), vec3(0.937, 0.937, 0.937), opacity);
            if (dbz < 65.0)  return rampColor(dbz, 60.0, 65.0, vec3(0.937, 0.937, 0.937), vec3(0.898, 0.133, 0.839), opacity);
            if (dbz < 70.0)  return rampColor(dbz, 65.0, 70.0, vec3(0.898, 0.133, 0.839), vec3(0.275, 0.008, 0.682), opacity);
            if (dbz < 78.0)  return rampColor(dbz, 70.0, 78.0, vec3(0.275, 0.008, 0.682), vec3(0.102, 0.035, 0.416), opacity);
            return vec4(0.102, 0.035, 0.416, opacity);
          }

          vec4 tealColor(float dbz, float opacity) {
            if (dbz < 0.0)   return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < 4.0)   return rampColor(dbz, 0.0, 4.0, vec3(0.843, 0.980, 0.973), vec3(0.055, 0.922, 0.063), opacity);
            if (dbz < 12.0)  return rampColor(dbz, 4.0, 12.0, vec3(0.055, 0.922, 0.063), vec3(0.059, 0.678, 0.063), opacity);
            if (dbz < 20.0)  return rampColor(dbz, 12.0, 20.0, vec3(0.059, 0.678, 0.063), vec3(0.059, 0.431, 0.059), opacity);
            if (dbz < 28.0)  return rampColor(dbz, 20.0, 28.0, vec3(0.059, 0.431, 0.059), vec3(0.031, 0.200, 0.027), opacity);
            if (dbz < 32.0)  return rampColor(dbz, 28.0, 32.0, vec3(0.031, 0.200, 0.027), vec3(0.922, 0.922, 0.055), opacity);
            if (dbz < 42.0)  return rampColor(dbz, 32.0, 42.0, vec3(0.922, 0.922, 0.055), vec3(0.925, 0.059, 0.059), opacity);
            if (dbz < 52.0)  return rampColor(dbz, 42.0, 52.0, vec3(0.925, 0.059, 0.059), vec3(0.314, 0.055, 0.059), opacity);
            if (dbz < 57.0)  return rampColor(dbz, 52.0, 57.0, vec3(0.314, 0.055, 0.059), vec3(0.192, 0.075, 0.584), opacity);
            if (dbz < 62.0)  return rampColor(dbz, 57.0, 62.0, vec3(0.192, 0.075, 0.584), vec3(0.059, 0.055, 0.859), opacity);
            if (dbz < 69.0)  return rampColor(dbz, 62.0, 69.0, vec3(0.059, 0.055, 0.859), vec3(0.306, 0.0, 0.325), opacity);
            if (dbz < 73.0)  return rampColor(dbz, 69.0, 73.0, vec3(0.306, 0.0, 0.325), vec3(0.553, 0.0, 0.498), opacity);
            if (dbz < 80.0)  return rampColor(dbz, 73.0, 80.0, vec3(0.553, 0.0, 0.498), vec3(1.0, 0.0, 0.996), opacity);
            if (dbz < 90.0)  return rampColor(dbz, 80.0, 90.0, vec3(1.0, 0.0, 0.996), vec3(0.922, 0.922, 0.922), opacity);
            return vec4(0.922, 0.922, 0.922, opacity);
          }

          vec4 level2ReflectivityColor(float dbz, float opacity) {
            if (dbz < -30.0) return vec4(0.0, 0.0, 0.0, 0.0);
            if (dbz < -20.0) return rampColor(dbz, -30.0, -20.0, vec3(0.557, 0.510, 0.494), vec3(0.655, 0.647, 0.435), opacity);
            if (dbz < -15.0) return rampColor(dbz, -20.0, -15.0, vec3(0.655, 0.647, 0.435), vec3(0.769, 0.773, 0.620), opacity);
            if (dbz < -10.0) return rampColor(dbz, -15.0, -10.0, vec3(0.769, 0.773, 0.620), vec3(0.733, 0.753, 0.706), opacity);
            if (dbz < -5.0)  return rampColor(dbz, -10.0, -5.0, vec3(0.733, 0.753, 0.706), vec3(0.804, 0.812, 0.706), opacity);
            if (dbz < 0.0)   return rampColor(dbz, -5.0, 0.0, vec3(0.804, 0.812, 0.706), vec3(0.667, 0.690, 0.706), opacity);
            if (dbz < 5.0)   return rampColor(dbz, 0.0, 5.0, vec3(0.667, 0.690, 0.706), vec3(0.529, 0.569, 0.694), opacity);
            if (dbz < 10.0)  return rampColor(dbz, 5.0, 10.0, vec3(0.529, 0.569, 0.694), vec3(0.349, 0.435, 0.647), opacity);
            if (dbz < 15.0)  return rampColor(dbz, 10.0, 15.0, vec3(0.349, 0.435, 0.647), vec3(0.298, 0.475, 0.686), opacity);
            if (dbz < 20.0)  return rampColor(dbz, 15.0, 20.0, vec3(0.298, 0.475, 0.686), vec3(0.349, 0.745, 0.737), opacity);
            if (dbz < 25.0)  return rampColor(dbz, 20.0, 25.0, vec3(0.349, 0.745, 0.737), vec3(0.196, 0.839, 0.376), opacity);
            if (dbz < 30.0)  return rampColor(dbz, 25.0, 30.0, vec3(0.196, 0.839, 0.376), vec3(0.047, 0.686, 0.067), opacity);
            if (dbz < 35.0)  return rampColor(dbz, 30.0, 35.0, vec3(0.047, 0.686, 0.067), vec3(0.035, 0.443, 0.043), opacity);
            if (dbz < 40.0)  return rampColor(dbz, 35.0, 40.0, vec3(0.035, 0.443, 0.043), vec3(0.631, 0.690, 0.012), opacity);
            if (dbz < 45.0)  return rampColor(dbz, 40.0, 45.0, vec3(0.631, 0.690, 0.012), vec3(0.945, 0.702, 0.129), opacity);
            if (dbz < 50.0)  return rampColor(dbz, 45.0, 50.0, vec3(0.945, 0.702, 0.129), vec3(0.992, 0.004, 0.004), opacity);
            if (dbz < 55.0)  return rampColor(dbz, 50.0, 55.0, vec3(0.992, 0.004, 0.004), vec3(0.639, 0.059, 0.063), opacity);
            if (dbz < 60.0)  return rampColor(dbz, 55.0, 60.0, vec3(0.639, 0.059, 0.063), vec3(0.996, 0.988, 1.000), opacity);
            if (dbz < 65.0)  return rampColor(dbz, 60.0, 65.0, vec3(0.996, 0.988, 1.000), vec3(0.898, 0.455, 0.988), opacity);
            if (dbz < 70.0)  return rampColor(dbz, 65.0, 70.0, vec3(0.898, 0.455, 0.988), vec3(0.671, 0.000, 0.988), opacity);
            if (dbz < 75.0)  return rampColor(dbz, 70.0, 75.0, vec3(0.671, 0.000, 0.988), vec3(0.357, 0.000, 0.827), opacity);
            return vec4(0.357, 0.000, 0.827, opacity);
          }

          vec4 level2VelocityColor(float velocity, float opacity) {
            if (velocity < -126.0) return rampColor(velocity, -140.0, -126.0, vec3(0.784, 0.004, 0.545), vec3(0.467, 0.016, 0.588), opacity);
            if (velocity < -112.0) return rampColor(velocity, -126.0, -112.0, vec3(0.467, 0.016, 0.588), vec3(0.259, 0.016, 0.600), opacity);
            if (velocity < -98.0)  return rampColor(velocity, -112.0, -98.0, vec3(0.259, 0.016, 0.600), vec3(0.114, 0.239, 0.675), opacity);
            if (velocity < -84.0)  return rampColor(velocity, -98.0, -84.0, vec3(0.114, 0.239, 0.675), vec3(0.180, 0.808, 0.867), opacity);
            if (velocity < -70.0)  return rampColor(velocity, -84.0, -70.0, vec3(0.180, 0.808, 0.867), vec3(0.475, 0.910, 0.922), opacity);
            if (velocity < -56.0)  return rampColor(velocity, -70.0, -56.0, vec3(0.475, 0.910, 0.922), vec3(0.584, 0.949, 0.765), opacity);
            if (velocity < -42.0)  return rampColor(velocity, -56.0, -42.0, vec3(0.584, 0.949, 0.765), vec3(0.110, 0.906, 0.122), opacity);
            if (velocity < -28.0)  return rampColor(velocity, -42.0, -28.0, vec3(0.110, 0.906, 0.122), vec3(0.012, 0.655, 0.012), opacity);
            if (velocity < -14.0)  return rampColor(velocity, -28.0, -14.0, vec3(0.012, 0.655, 0.012), vec3(0.020, 0.424, 0.012), opacity);
            if (velocity < 0.0)    return rampColor(velocity, -14.0, 0.0, vec3(0.020, 0.424, 0.012), vec3(0.541, 0.463, 0.467), opacity);
            if (velocity < 14.0)   return rampColor(velocity, 0.0, 14.0, vec3(0.514, 0.325, 0.369), vec3(0.545, 0.000, 0.000), opacity);
            if (velocity < 28.0)   return rampColor(velocity, 14.0, 28.0, vec3(0.545, 0.000, 0.000), vec3(0.820, 0.000, 0.000), opacity);
            if (velocity < 42.0)   return rampColor(velocity, 28.0, 42.0, vec3(0.820, 0.000, 0.000), vec3(0.976, 0.310, 0.463), opacity);
            if (velocity < 56.0)   return rampColor(velocity, 42.0, 56.0, vec3(0.976, 0.310, 0.463), vec3(1.000, 0.651, 0.780), opacity);
            if (velocity < 70.0)   return rampColor(velocity, 56.0, 70.0, vec3(1.000, 0.651, 0.780), vec3(1.000, 0.835, 0.569), opacity);
            if (velocity < 84.0)   return rampColor(velocity, 70.0, 84.0, vec3(1.000, 0.835, 0.569), vec3(0.996, 0.620, 0.376), opacity);
            if (velocity < 98.0)   return rampColor(velocity, 84.0, 98.0, vec3(0.996, 0.620, 0.376), vec3(0.886, 0.439, 0.255), opacity);
            if (velocity < 112.0)  return rampColor(velocity, 98.0, 112.0, vec3(0.886, 0.439, 0.255), vec3(0.698, 0.278, 0.161), opacity);
            return rampColor(velocity, 112.0, 140.0, vec3(0.698, 0.278, 0.161), vec3(0.698, 0.278, 0.161), opacity);
          }

          // Rotation Track 0-2km AGL 30-min color ramp (1/sec)
          vec4 rotationTrackColor(float rotationPerSec, float opacity) {
            if (rotationPerSec <= 0.0)    return vec4(0.0, 0.0, 0.0, 0.0);
            if (rotationPerSec < 0.003)   return rampColor(rotationPerSec, 0.0, 0.003, vec3(0.627, 0.627, 0.627), vec3(0.478, 0.478, 0.478), opacity);
            if (rotationPerSec < 0.005)   return rampColor(rotationPerSec, 0.003, 0.005, vec3(0.478, 0.478, 0.478), vec3(0.353, 0.353, 0.353), opacity);
            if (rotationPerSec < 0.007)   return rampColor(rotationPerSec, 0.005, 0.007, vec3(0.486, 0.510, 0.000), vec3(0.631, 0.655, 0.000), opacity);
            if (rotationPerSec < 0.010)   return rampColor(rotationPerSec, 0.007, 0.010, vec3(0.757, 0.773, 0.000), vec3(0.969, 0.945, 0.000), opacity);
            if (rotationPerSec < 0.013)   return rampColor(rotationPerSec, 0.010, 0.013, vec3(0.588, 0.000, 0.000), vec3(0.878, 0.000, 0.000), opacity);
            if (rotationPerSec < 0.015)   return rampColor(rotationPerSec, 0.013, 0.015, vec3(0.878, 0.000, 0.000), vec3(0.957, 0.071, 0.071), opacity);
            if (rotationPerSec < 0.020)   return rampColor(rotationPerSec, 0.015, 0.020, vec3(0.922, 0.922, 0.922), vec3(0.071, 0.863, 0.902), opacity);
            return vec4(0.071, 0.863, 0.902, opacity);
          }

          // FLASH CREST streamflow ramp (m3/s): 0, 1, 10, 100, 1000, 10000+
          // Values above 10,000 retain the 10,000+ color.
          vec4 flashStreamflowColor(float streamflow, float opacity) {
            if (streamflow <= 0.0)    return vec4(0.0, 0.0, 0.0, 0.0);
            if (streamflow < 1.0)     return vec4(0.627, 0.627, 0.627, opacity);
            if (streamflow < 10.0)    return vec4(0.816, 0.839, 0.000, opacity);
            if (streamflow < 100.0)   return vec4(0.980, 0.549, 0.125, opacity);
            if (streamflow < 1000.0)  return vec4(0.761, 0.184, 0.184, opacity);
            if (streamflow < 10000.0) return vec4(0.816, 0.227, 0.816, opacity);
            return vec4(0.078, 0.094, 0.824, opacity);
          }

          // NWS-style QPE precipitation color ramp (values in inches or in/hr)
          // Dynamically extends based on uScaleMax for longer accumulation periods.
          // Rotation Track products use a dedicated 1/sec ramp when scaleMax is ~0.02.
          vec4 precipColor(float inches, float opacity) {
            if (uScaleMax <= 0.03) {
              return rotationTrackColor(inches, opacity);
            }

            float value = inches;

            // Percent products (POSH, lightning probability) are encoded in a
            // 0..100 real-unit range but intentionally share the base 0..10 QPE
            // visual ramp in the UI color bar. Normalize to 0..10 so map
            // colors match the percent readout and legend labels.
            if (uScaleMax >= 99.0 && uScaleMax <= 101.0) {
              value = value * (10.0 / max(uScaleMax, 0.0001));
            } else {
              // Non-inch scaled products (e.g., VIL, echo tops, SHI) use the
              // extended 0..40 ramp with labels scaled to each product's scaleMax.
              // Keep native inch/in-hr style thresholds for known inch-style products.
              bool isInchStyle =
                abs(uScaleMax - 4.0) < 0.01 ||
                abs(uScaleMax - 6.0) < 0.01 ||
                abs(uScaleMax - 8.0) < 0.01 ||
                abs(uScaleMax - 12.0) < 0.01 ||
                abs(uScaleMax - 16.0) < 0.01 ||
                abs(uScaleMax - 20.0) < 0.01 ||
                abs(uScaleMax - 24.0) < 0.01 ||
                abs(uScaleMax - 25.0) < 0.01 ||
                abs(uScaleMax - 30.0) < 0.01 ||
                abs(uScaleMax - 32.0) < 0.01 ||
                abs(uScaleMax - 35.0) < 0.01 ||
                abs(uScaleMax - 40.0) < 0.01;
              if (!isInchStyle && uScaleMax > 0.0) {
                value = value * (40.0 / uScaleMax);
              }
            }
            if (value <= 0.0)   return vec4(0.0, 0.0, 0.0, 0.0);
            
            // Light cyan/blue: 0.01 - 0.25"
            if (value < 0.01)   return rampColor(value, 0.0, 0.01, vec3(0.878, 0.941, 0.882), vec3(0.678, 0.918, 0.949), opacity);
            if (value < 0.10)   return rampColor(value, 0.01, 0.10, vec3(0.678, 0.918, 0.949), vec3(0.400, 0.800, 0.980), opacity);
            if (value < 0.25)   return rampColor(value, 0.10, 0.25, vec3(0.400, 0.800, 0.980), vec3(0.200, 0.600, 0.900), opacity);
            
            // Blue: 0.25 - 0.50"
            if (value < 0.50)   return rampColor(value, 0.25, 0.50, vec3(0.200, 0.600, 0.900), vec3(0.000, 0.400, 0.800), opacity);
            
            // Green: 0.50 - 1.5"
            if (value < 1.00)   return rampColor(value, 0.50, 1.00, vec3(0.000, 0.400, 0.800), vec3(0.000, 0.700, 0.200), opacity);
            if (value < 1.50)   return rampColor(value, 1.00, 1.50, vec3(0.000, 0.700, 0.200), vec3(0.200, 0.800, 0.200), opacity);
            
            // Yellow-green to yellow: 1.5 - 4.0"
            if (value < 2.00)   return rampColor(value, 1.50, 2.00, vec3(0.200, 0.800, 0.200), vec3(0.600, 0.900, 0.200), opacity);
            if (value < 3.00)   return rampColor(value, 2.00, 3.00, vec3(0.600, 0.900, 0.200), vec3(1.000, 1.000, 0.000), opacity);
            if (value < 4.00)   return rampColor(value, 3.00, 4.00, vec3(1.000, 1.000, 0.000), vec3(1.000, 0.900, 0.000), opacity);
            
            // Orange: 4.0 - 7.0"
            if (value < 5.00)   return rampColor(value, 4.00, 5.00, vec3(1.000, 0.900, 0.000), vec3(1.000, 0.700, 0.000), opacity);
            if (value < 6.00)   return rampColor(value, 5.00, 6.00, vec3(1.000, 0.700, 0.000), vec3(1.000, 0.500, 0.000), opacity);
            if (value < 7.00)   return rampColor(value, 6.00, 7.00, vec3(1.000, 0.500, 0.000), vec3(1.000, 0.350, 0.000), opacity);
            
            // Red: 7.0 - 10.0"
            if (value < 8.00)   return rampColor(value, 7.00, 8.00, vec3(1.000, 0.350, 0.000), vec3(0.900, 0.100, 0.100), opacity);
            if (value < 10.00)  return rampColor(value, 8.00, 10.00, vec3(0.900, 0.100, 0.100), vec3(0.700, 0.000, 0.000), opacity);
            
            // Extended ramp for longer accumulation periods
            if (uScaleMax > 15.0) {
              // Dark red to brown: 10 - 16"
              if (value < 12.00)  return rampColor(value, 10.00, 12.00, vec3(0.700, 0.000, 0.000), vec3(0.600, 0.000, 0.000), opacity);
              if (value < 14.00)  return rampColor(value, 12.00, 14.00, vec3(0.600, 0.000, 0.000), vec3(0.500, 0.000, 0.100), opacity);
              if (value < 16.00)  return rampColor(value, 14.00, 16.00, vec3(0.500, 0.000, 0.100), vec3(0.400, 0.000, 0.200), opacity);
              
              if (uScaleMax > 23.0) {
                // Magenta: 16 - 24"
                if (value < 18.00) return rampColor(value, 16.00, 18.00, vec3(0.400, 0.000, 0.200), vec3(0.600, 0.000, 0.400), opacity);
                if (value < 20.00) return rampColor(value, 18.00, 20.00, vec3(0.600, 0.000, 0.400), vec3(0.800, 0.000, 0.600), opacity);
                if (value < 24.00) return rampColor(value, 20.00, 24.00, vec3(0.800, 0.000, 0.600), vec3(1.000, 0.000, 0.800), opacity);
              }
              
              if (uScaleMax > 31.0) {
                // Purple: 24 - 32"
                if (value < 28.00) return rampColor(value, 24.00, 28.00, vec3(1.000, 0.000, 0.800), vec3(0.800, 0.000, 1.000), opacity);
                if (value < 32.00) return rampColor(value, 28.00, 32.00, vec3(0.800, 0.000, 1.000), vec3(0.600, 0.200, 1.000), opacity);
              }
              
              if (uScaleMax > 39.0) {
                // Light purple to pale blue: 32 - 40"
                if (value < 36.00) return rampColor(value, 32.00, 36.00, vec3(0.600, 0.200, 1.000), vec3(0.500, 0.400, 1.000), opacity);
                if (value < 40.00) return rampColor(value, 36.00, 40.00, vec3(0.500, 0.400, 1.000), vec3(0.450, 0.550, 1.000), opacity);
              }
            }
            
            return vec4(0.900, 0.600, 0.900, opacity);
          }

          // MRMS PrecipFlag (SPT) categorical colors
          // 0=no precip, 1=warm stratiform rain, 3=snow, 6=convection,
          // 7=hail, 10=cool stratiform rain, 91=tropical strat, 96=tropical conv
          vec4 precipTypeColor(float encoded, float opacity) {
            int cat = int(floor(encoded + 0.5));
            if (cat <= 0)  return vec4(0.0, 0.0, 0.0, 0.0);
            if (cat == 1)  return vec4(0.000, 1.000, 0.000, opacity);
            if (cat == 3)  return vec4(0.827, 0.827, 0.827, opacity);
            if (cat == 6)  return vec4(1.000, 0.000, 0.000, opacity);
            if (cat == 7)  return vec4(0.502, 0.000, 0.502, opacity);
            if (cat == 10) return vec4(0.000, 1.000, 1.000, opacity);
            if (cat == 91) return vec4(0.129, 0.314, 0.588, opacity);
            if (cat == 96) return vec4(0.000, 0.502, 0.000, opacity);
            return vec4(0.5, 0.5, 0.5, opacity);
          }

          vec4 radarColor(float dbz, float opacity) {
            if (uPalette < 0.5) return classicColor(dbz, opacity);
            if (uPalette < 1.5) return style1Color(dbz, opacity);
            if (uPalette < 2.5) return style2Color(dbz, opacity);
            if (uPalette < 3.5) return style3Color(dbz, opacity);
            if (uPalette < 4.5) return awips2Color(dbz, opacity);
            if (uPalette < 5.5) return pivotalColor(dbz, opacity);
            if (uPalette < 6.5) return wundergroundColor(dbz, opacity);
            if (uPalette < 7.5) return nsslColor(dbz, opacity);
            if (uPalette < 8.5) return rainbowColor(dbz, opacity);
            if (uPalette < 9.5) return tealColor(dbz, opacity);
            return level2ReflectivityColor(dbz, opacity);
          }

          float sampleRaw(vec2 uv) {
            return texture2D(uTexture, clamp(uv, vec2(0.0), vec2(1.0))).r;
          }

          float sampleEncoded(vec2 uv) {
            return sampleRaw(uv) * 255.0;
          }

          float sampleRawAtIndex(vec2 texSize, vec2 index) {
            vec2 clampedIndex = clamp(index, vec2(0.0), texSize - vec2(1.0));
            vec2 uv = (clampedIndex + vec2(0.5)) / texSize;
            return sampleRaw(uv);
          }

          float sampleEncodedAtIndex(vec2 texSize, vec2 index) {
            vec2 clampedIndex = clamp(index, vec2(0.0), texSize - vec2(1.0));
            vec2 uv = (clampedIndex + vec2(0.5)) / texSize;
            return sampleEncoded(uv);
          }

          void main() {
            vec2 uv = vec2(vUv.x, 1.0 - vUv.y);
            vec2 texSize = vec2(
              max(1.0, 1.0 / max(uTexelStep.x, 0.000001)),
              max(1.0, 1.0 / max(uTexelStep.y, 0.000001))
            );
            vec2 pixel = uv * texSize - vec2(0.5);
            vec2 nearestIndex = floor(pixel + vec2(0.5));
            float nearestEncoded = sampleEncodedAtIndex(texSize, nearestIndex);

            float level = clamp(floor(uSmoothing + 0.5), 0.0, 7.0);
            bool isPrecip = uProductType > 0.5 && uProductType < 1.5;
            bool isPrecipType = uProductType > 1.5 && uProductType < 2.5;
            bool isPrecipFloat32 = uProductType > 2.5 && uProductType < 3.5;
            bool isVelocity = uProductType > 3.5 && uProductType < 4.5;

            if (isPrecipFloat32) {
              float streamflow = sampleRawAtIndex(texSize, nearestIndex);
              if (streamflow != streamflow || abs(streamflow) > 1.0e38 || streamflow <= 0.0) {
                gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);
                return;
              }
              gl_FragColor = flashStreamflowColor(streamflow, uOpacity);
              return;
            }

            // Precip type is categorical - always nearest-neighbor, no smoothing
            if (isPrecipType) {
              if (nearestEncoded > 254.5) {
                gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);
                return;
              }
              gl_FragColor = precipTypeColor(nearestEncoded, uOpacity);
              return;
            }

            if (level <= 0.0) {
              if (nearestEncoded > 254.5) {
                gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);
                return;
              }
              if (isPrecip) {
                float inches = (nearestEncoded / 254.0) * uScaleMax;
                gl_FragColor = precipColor(inches, uOpacity);
              } else if (isVelocity) {
                float nearestVelocity = ((nearestEncoded / 254.0) * 2.0 - 1.0) * uScaleMax;
                gl_FragColor = level2VelocityColor(nearestVelocity, uOpacity);
              } else {
                float nearestDbz = nearestEncoded - 32.0;
                if (nearestDbz < uDbzMin || nearestDbz > uDbzMax) {
                  gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);
                  return;
                }
                gl_FragColor = radarColor(nearestDbz, uOpacity);
              }
              return;
            }

            // Nodata-aware bilinear interpolation of 4 surrounding pixels
            vec2 baseIndex = floor(pixel);
            vec2 frac = clamp(pixel - baseIndex, vec2(0.0), vec2(1.0));

            float e00 = sampleEncodedAtIndex(texSize, baseIndex);
            float e10 = sampleEncodedAtIndex(texSize, baseIndex + vec2(1.0, 0.0));
            float e01 = sampleEncodedAtIndex(texSize, baseIndex + vec2(0.0, 1.0));
            float e11 = sampleEncodedAtIndex(texSize, baseIndex + vec2(1.0, 1.0));

            float w00 = (1.0 - frac.x) * (1.0 - frac.y);
            float w10 = frac.x * (1.0 - frac.y);
            float w01 = (1.0 - frac.x) * frac.y;
            float w11 = frac.x * frac.y;

            float accum = 0.0;
            float weight = 0.0;
            if (e00 <= 254.5) { accum += e00 * w00; weight += w00; }
            if (e10 <= 254.5) { accum += e10 * w10; weight += w10; }
            if (e01 <= 254.5) { accum += e01 * w01; weight += w01; }
            if (e11 <= 254.5) { accum += e11 * w11; weight += w11; }

            float bilinearEncoded = (weight > 0.0) ? (accum / weight) : nearestEncoded;
            if (nearestEncoded > 254.5 && weight <= 0.0) {
              gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);
              return;
            }

            // Mix between nearest and bilinear based on smoothing level (aggressive curve: low levels already smooth more)
            float t = pow(level / 7.0, 0.5);
            float finalEncoded;
            if (nearestEncoded > 254.5) {
              finalEncoded = bilinearEncoded;
            } else if (weight <= 0.0) {
              finalEncoded = nearestEncoded;
            } else {
              finalEncoded = mix(nearestEncoded, bilinearEncoded, t);
            }

            // Smooth data/no-data boundaries:
            float coverage = pow(clamp(weight, 0.0, 1.0), 1.2);
            float edgeAlpha = mix(1.0, coverage, t);

            if (isPrecip) {
              float inches = (finalEncoded / 254.0) * uScaleMax;
              gl_FragColor = precipColor(inches, uOpacity * edgeAlpha);
            } else if (isVelocity) {
              float finalVelocity = ((finalEncoded / 254.0) * 2.0 - 1.0) * uScaleMax;
              gl_FragColor = level2VelocityColor(finalVelocity, uOpacity * edgeAlpha);
            } else {
              float finalDbz = finalEncoded - 32.0;
              if (finalDbz < uDbzMin || finalDbz > uDbzMax) {
                gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);
                return;
              }
              gl_FragColor = radarColor(finalDbz, uOpacity * edgeAlpha);
            }
          }
        """
    }
}
