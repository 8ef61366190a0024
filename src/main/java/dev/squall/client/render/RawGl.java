package dev.squall.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL45;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything Squall draws itself, spoken in raw OpenGL.
 *
 * <p>Squall uses its own programs, vertex and index buffers, framebuffer objects and sampler
 * objects, and copies color between framebuffers with a blit.
 *
 * <p>None of the state Squall changes is one it owns. {@link Frame} records the client's GL
 * state before Squall touches it and puts it back afterwards.
 */
public final class RawGl {

	private static final Logger LOGGER = LoggerFactory.getLogger("squall");

	/** Texture units whose bindings {@link Frame} saves and restores. */
	private static final int UNITS = 8;

	/**
	 * Every program Squall builds, looked up by shader pair. A program that failed to build is
	 * kept as null, so it is not tried again.
	 */
	private static final Map<String, Program> PROGRAMS = new HashMap<>();

	/** The one vertex array. A core-profile context will not draw through none. */
	private static int vao;

	/** Shared quad indices and the number of quads they cover, grown by {@link #ensureIndices}. */
	private static int indexBuffer;
	private static int indexQuads;

	/** Squall's own sampler objects, all clamped to edge; made only when sampler objects are supported. */
	private static int samplerLinear;
	private static int samplerNearest;

	/** Nearest filtering with nearest mipmap selection. */
	private static int samplerAtlas;

	private static Boolean usable;
	private static boolean samplerObjects;

	/**
	 * The projection pushed to programs as {@code ProjMat}; its direction also picks the depth
	 * test in {@link #draw}.
	 */
	private static final Matrix4f PROJECTION = new Matrix4f();
	private static final float[] MATRIX = new float[16];

	private static Boolean zeroToOne;

	private RawGl() {
	}

	/** @return whether this context has OpenGL 3.2, which Squall's drawing needs; checked once. */
	public static boolean usable() {
		// Checked once and cached. The same check sets samplerObjects.
		if (usable == null) {
			try {
				GLCapabilities caps = GL.getCapabilities();
				usable = caps.OpenGL32;
				samplerObjects = caps.OpenGL33 || caps.GL_ARB_sampler_objects;
				if (!usable) {
					LOGGER.warn("Squall needs OpenGL 3.2 for puddles and rain; they are off");
				}
			} catch (RuntimeException | LinkageError e) {
				// GL.getCapabilities throws when no context is current. That is not an error here.
				usable = false;
				LOGGER.warn("Squall found no OpenGL context for puddles and rain; they are off");
			}
		}
		return usable;
	}

	/** Keeps the projection whose values get pushed to programs. */
	public static void projection(Matrix4f projection) {
		PROJECTION.set(projection);
	}

	public static Matrix4f projection() {
		return PROJECTION;
	}

	public static Program program(String vertex, String fragment) {
		String key = vertex + "/" + fragment;
		// Uses containsKey rather than a null check on get, so a stored null from a failed build
		// is returned without compiling again.
		if (PROGRAMS.containsKey(key)) return PROGRAMS.get(key);
		Program program = null;
		int vs = 0;
		int fs = 0;
		try {
			vs = compile(GL20.GL_VERTEX_SHADER, vertex + ".vsh");
			fs = compile(GL20.GL_FRAGMENT_SHADER, fragment + ".fsh");
			if (vs != 0 && fs != 0) {
				int id = GL20.glCreateProgram();
				GL20.glAttachShader(id, vs);
				GL20.glAttachShader(id, fs);
				// Fixed locations, matching the attribute pointers draw() sets up.
				GL20.glBindAttribLocation(id, 0, "Position");
				GL20.glBindAttribLocation(id, 1, "UV0");
				GL20.glBindAttribLocation(id, 2, "Color");
				GL30.glBindFragDataLocation(id, 0, "fragColor");
				// The attribute and fragment output locations bound above only take effect at this
				// link.
				GL20.glLinkProgram(id);
				if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
					LOGGER.error("Squall shader {} did not link: {}", key, GL20.glGetProgramInfoLog(id));
					GL20.glDeleteProgram(id);
				} else {
					program = new Program(id);
				}
				// Detached and deleted after link; the linked program keeps working without them.
				GL20.glDetachShader(id, vs);
				GL20.glDetachShader(id, fs);
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Squall shader {} could not be loaded", key, e);
		} finally {
			// Also when the second file fails to load, so the first one compiled is not left over.
			if (vs != 0) GL20.glDeleteShader(vs);
			if (fs != 0) GL20.glDeleteShader(fs);
		}
		PROGRAMS.put(key, program);
		return program;
	}

	private static int compile(int type, String file) throws IOException {
		String source;
		try (InputStream in = RawGl.class.getResourceAsStream("/assets/squall/shaders/raw/" + file)) {
			if (in == null) throw new IOException("missing shader " + file);
			source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The define goes after the first line, which holds the #version directive.
		if (zeroToOneDepth()) {
			// If the source has no newline, indexOf gives -1 and the define goes at the very
			// start.
			int line = source.indexOf('\n') + 1;
			source = source.substring(0, line) + "#define RENDERPEARL_DEPTH_IS_ZERO_TO_ONE\n" + source.substring(line);
		}
		int id = GL20.glCreateShader(type);
		GL20.glShaderSource(id, source);
		GL20.glCompileShader(id);
		if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
			LOGGER.error("Squall shader {} did not compile: {}", file, GL20.glGetShaderInfoLog(id));
			GL20.glDeleteShader(id);
			return 0;
		}
		return id;
	}

	private static boolean zeroToOneDepth() {
		if (zeroToOne == null) {
			boolean value = false;
			try {
				GLCapabilities caps = GL.getCapabilities();
				// The clip depth mode can only be queried with OpenGL 4.5 or ARB_clip_control;
				// otherwise depth stays -1..1. The answer is cached, and so are the programs
				// compiled with it, so a later change of clip mode is not seen.
				if (caps.OpenGL45 || caps.GL_ARB_clip_control) value = GL11.glGetInteger(GL45.GL_CLIP_DEPTH_MODE) == GL45.GL_ZERO_TO_ONE;
			} catch (RuntimeException e) {
				LOGGER.warn("Squall could not read the depth clip mode", e);
			}
			LOGGER.info("Squall depth range: {}", value ? "0..1" : "-1..1");
			zeroToOne = value;
		}
		return zeroToOne;
	}

	public static GpuMesh mesh(String name, boolean textured, int vertices, Consumer<MeshWriter> fill) {
		GpuMesh mesh = new GpuMesh(name, textured, vertices);
		// Untextured is three floats (12 bytes). Textured adds two UV floats and four color bytes:
		// 12 + 8 + 4 = 24, matching the attribute offsets 0, 12 and 20 in draw.
		int stride = textured ? 24 : 12;
		// Room for at least four vertices, so an empty mesh still allocates. Writing more than
		// max(4, vertices) vertices overflows the buffer and throws.
		ByteBuffer bytes = MemoryUtil.memAlloc(stride * Math.max(4, vertices));
		try {
			fill.accept(new MeshWriter() {
				@Override public void vertex(float x, float y, float z) {
					bytes.putFloat(x).putFloat(y).putFloat(z);
				}
				@Override public void vertex(float x, float y, float z, float u, float v, float red, float green, float blue, float alpha) {
					bytes.putFloat(x).putFloat(y).putFloat(z).putFloat(u).putFloat(v)
							.put(channel(red)).put(channel(green)).put(channel(blue)).put(channel(alpha));
				}
			});
			// Flipping limits the upload to the bytes the writer actually put, not the whole
			// allocation.
			bytes.flip();
			// The previous array buffer binding is put back, so mesh can run outside a Frame.
			int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
			int id = GL15.glGenBuffers();
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, id);
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, bytes, GL15.GL_STATIC_DRAW);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
			mesh.handle = new Buffer(id, textured);
		} finally {
			MemoryUtil.memFree(bytes);
		}
		return mesh;
	}

	private static byte channel(float value) {
		// Clamps to 0..1, then truncates: 0.5 gives 127, and 1 gives 255, which the byte cast
		// stores as -1, that is 0xFF. Attribute 2 reads it back as an unsigned normalized 1.0.
		return (byte) (Math.max(0f, Math.min(1f, value)) * 255f);
	}

	public static void close(GpuMesh mesh) {
		if (mesh == null) return;
		if (mesh.handle instanceof Buffer buffer) {
			// The handle is cleared after deleting, so a second close does nothing.
			GL15.glDeleteBuffers(buffer.id);
			mesh.handle = null;
		}
	}

	public static final class Buffer {
		final int id;
		final boolean textured;

		Buffer(int id, boolean textured) {
			this.id = id;
			this.textured = textured;
		}
	}

	public static final class Program {
		final int id;
		final Map<String, Integer> uniforms = new HashMap<>();

		Program(int id) {
			this.id = id;
		}

		int uniform(String name) {
			// computeIfAbsent also caches -1 for a uniform the program lacks, so the lookup runs
			// once per name.
			return uniforms.computeIfAbsent(name, n -> GL20.glGetUniformLocation(id, n));
		}
	}

	/** A framebuffer of Squall's own: a color texture and an optional depth texture. */
	public static final class Target {
		public int width;
		public int height;
		public int color;
		public int depth;
		public int fbo;
		int colorFormat;
		int depthFormat;

		/**
		 * @return whether the attachments were rebuilt, so the caller knows any handle it kept to
		 *         the old textures is stale.
		 */
		public boolean ensure(int width, int height, int colorFormat, int depthFormat) {
			// Nothing is rebuilt while the framebuffer exists and the size and both formats match.
			if (fbo != 0 && this.width == width && this.height == height
					&& this.colorFormat == colorFormat && this.depthFormat == depthFormat) return false;
			delete();
			this.width = width;
			this.height = height;
			this.colorFormat = colorFormat;
			this.depthFormat = depthFormat;
			int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			color = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, color);
			// R32F is filled as one red float channel, RGBA16F as float RGBA, and any other color
			// format as unsigned-byte RGBA. The null pointer only allocates storage.
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, colorFormat, width, height, 0,
					colorFormat == GL30.GL_R32F ? GL11.GL_RED : GL11.GL_RGBA,
					colorFormat == GL30.GL_RGBA16F || colorFormat == GL30.GL_R32F ? GL11.GL_FLOAT : GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			plainParameters();
			if (depthFormat != 0) {
				depth = GL11.glGenTextures();
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
				// Any of the packed formats needs its own interleaved pixel type; anything else
				// is a float.
				boolean stencil = hasStencil(depthFormat);
				GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, depthFormat, width, height, 0,
						stencil ? GL30.GL_DEPTH_STENCIL : GL11.GL_DEPTH_COMPONENT,
						stencil ? depthFormat == GL30.GL_DEPTH32F_STENCIL8 ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
								: GL30.GL_UNSIGNED_INT_24_8 : GL11.GL_FLOAT,
						(ByteBuffer) null);
				plainParameters();
			}
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
			int previousFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
			fbo = GL30.glGenFramebuffers();
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
			GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color, 0);
			if (depth != 0) GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, hasStencil(depthFormat)
					? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
			int status = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
			// The previous draw framebuffer is bound again before any throw. Delete then leaves
			// fbo at 0, so the next ensure rebuilds.
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousFbo);
			if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
				delete();
				throw new IllegalStateException("framebuffer incomplete: 0x" + Integer.toHexString(status));
			}
			return true;
		}

		public void delete() {
			if (fbo != 0) GL30.glDeleteFramebuffers(fbo);
			if (color != 0) GL11.glDeleteTextures(color);
			if (depth != 0) GL11.glDeleteTextures(depth);
			fbo = color = depth = 0;
		}
	}

	static boolean hasStencil(int format) {
		return format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
	}

	/** Nearest, clamped to edge, a single mip level. */
	private static void plainParameters() {
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
	}

	public static final class Attached {
		/** The framebuffer Squall built to hold the attachments. */
		int fbo;
		/**
		 * -1 is never a texture name, so a first bind, or one after forget, always counts as
		 * changed and checks completeness.
		 */
		int color = -1;
		int depth = -1;
		public int depthFormat;

		public void forget() {
			color = -1;
			depth = -1;
		}

		/**
		 * Wires the given color and depth textures to a framebuffer Squall built and binds it for
		 * drawing. Completeness is checked only when the attachments changed.
		 *
		 * @return the framebuffer that was bound
		 */
		public int bind(int colorTexture, int depthTexture) {
			int format = formatOf(depthTexture);
			boolean changed = fbo == 0 || color != colorTexture || depth != depthTexture || depthFormat != format;
			if (fbo == 0) fbo = GL30.glGenFramebuffers();
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
			GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);
			// Drop any depth-stencil attachment left from an earlier depth format.
			GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
			GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, hasStencil(format)
					? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, 0);
			if (changed) {
				int status = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
				if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
					// Clearing the recorded color makes the next bind count as changed and check
					// again.
					color = -1;
					throw new IllegalStateException("main framebuffer incomplete: 0x" + Integer.toHexString(status));
				}
				color = colorTexture;
				depth = depthTexture;
				depthFormat = format;
			}
			return fbo;
		}
	}

	/**
	 * The client's GL state, written down before Squall touches any of it and put back on
	 * {@link #close}. Opening one also makes Squall's vertex array and samplers if they are
	 * missing, and turns off state that would get in the way of Squall's draws.
	 */
	public static final class Frame implements AutoCloseable {
		private final int program;
		private final int vertexArray;
		private final int arrayBuffer;
		private final int drawFbo;
		private final int readFbo;
		private final int activeTexture;
		private final int[] textures = new int[UNITS];
		private final int[] samplers = new int[UNITS];
		private final int[] viewport = new int[4];
		private final boolean blend;
		private final int blendSrcRgb;
		private final int blendDstRgb;
		private final int blendSrcAlpha;
		private final int blendDstAlpha;
		private final int blendEquationRgb;
		private final int blendEquationAlpha;
		private final boolean depthTest;
		private final int depthFunc;
		private final boolean depthMask;
		private final boolean cull;
		private final boolean scissor;
		private final boolean stencil;
		private final boolean polygonOffset;
		private final boolean[] colorMask = new boolean[4];
		private final float[] clearColor = new float[4];
		private final int unpackAlignment;
		private final int unpackRowLength;
		private final int unpackSkipRows;
		private final int unpackSkipPixels;
		private final int unpackBuffer;

		/**
		 * samplerObjects is only set by usable(), so that must have run before a Frame is opened.
		 * Otherwise sampler bindings are neither saved nor restored, and Squall's samplers are
		 * never made.
		 */
		public Frame() {
			program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
			vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
			arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
			drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
			readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
			activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
			for (int unit = 0; unit < UNITS; unit++) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
				textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
				samplers[unit] = samplerObjects ? GL11.glGetInteger(GL33.GL_SAMPLER_BINDING) : 0;
			}
			GL13.glActiveTexture(activeTexture);
			try (MemoryStack stack = MemoryStack.stackPush()) {
				IntBuffer v = stack.mallocInt(4);
				GL11.glGetIntegerv(GL11.GL_VIEWPORT, v);
				v.get(viewport);
				ByteBuffer mask = stack.malloc(4);
				GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
				for (int i = 0; i < 4; i++) colorMask[i] = mask.get(i) != 0;
			}
			GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
			blend = GL11.glIsEnabled(GL11.GL_BLEND);
			blendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
			blendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
			blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
			blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
			blendEquationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
			blendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
			depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
			depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
			depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
			cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
			scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
			stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
			polygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
			unpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
			unpackRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
			unpackSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
			unpackSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
			unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);

			// Made on first use, with a current context, and then kept for every later Frame.
			if (vao == 0) vao = GL30.glGenVertexArrays();
			if (samplerObjects && samplerLinear == 0) {
				samplerLinear = sampler(GL11.GL_LINEAR, GL11.GL_LINEAR);
				samplerNearest = sampler(GL11.GL_NEAREST, GL11.GL_NEAREST);
				samplerAtlas = sampler(GL11.GL_NEAREST_MIPMAP_NEAREST, GL11.GL_NEAREST);
			}
			GL11.glDisable(GL11.GL_CULL_FACE);
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL11.glDisable(GL11.GL_STENCIL_TEST);
			GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
			GL11.glColorMask(true, true, true, true);
			// With no pixel unpack buffer bound, the pixels given to upload are read from client
			// memory and not as an offset into a buffer.
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
		}

		@Override
		public void close() {
			GL20.glUseProgram(program);
			GL30.glBindVertexArray(vertexArray);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
			for (int unit = 0; unit < UNITS; unit++) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[unit]);
				if (samplerObjects) GL33.glBindSampler(unit, samplers[unit]);
			}
			GL13.glActiveTexture(activeTexture);
			GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			set(GL11.GL_BLEND, blend);
			GL14.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
			GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
			set(GL11.GL_DEPTH_TEST, depthTest);
			GL11.glDepthFunc(depthFunc);
			GL11.glDepthMask(depthMask);
			set(GL11.GL_CULL_FACE, cull);
			set(GL11.GL_SCISSOR_TEST, scissor);
			set(GL11.GL_STENCIL_TEST, stencil);
			set(GL11.GL_POLYGON_OFFSET_FILL, polygonOffset);
			GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
			GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, unpackAlignment);
			GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, unpackRowLength);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, unpackSkipRows);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, unpackSkipPixels);
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
		}

		private static void set(int capability, boolean on) {
			if (on) GL11.glEnable(capability); else GL11.glDisable(capability);
		}
	}

	private static int sampler(int min, int mag) {
		int id = GL33.glGenSamplers();
		GL33.glSamplerParameteri(id, GL11.GL_TEXTURE_MIN_FILTER, min);
		GL33.glSamplerParameteri(id, GL11.GL_TEXTURE_MAG_FILTER, mag);
		GL33.glSamplerParameteri(id, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL33.glSamplerParameteri(id, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		// Comparison is off, so a depth texture bound through these samplers reads as plain depth
		// values.
		GL33.glSamplerParameteri(id, GL14.GL_TEXTURE_COMPARE_MODE, 0);
		return id;
	}

	// -- framebuffers -----------------------------------------------------------------------

	/** Binds the framebuffer for drawing, with a viewport over all of it. */
	public static void target(int fbo, int width, int height) {
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
		GL11.glViewport(0, 0, width, height);
	}

	public static void clear(float r, float g, float b, float a) {
		GL11.glClearColor(r, g, b, a);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
	}

	/** Copies color from one framebuffer to another of the same size, unfiltered. */
	public static void copyColor(int from, int to, int width, int height) {
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to);
		// Both framebuffer bindings stay changed afterwards; Frame puts them back.
		GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
	}

	public static int texture(int texture, int width, int height) {
		int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		// An existing texture is returned unchanged, without being resized to width and height.
		if (texture == 0) {
			texture = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
			plainParameters();
		}
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
		return texture;
	}

	public static void upload(int texture, int y, int width, int rows, IntBuffer pixels) {
		int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		// RGBA8 rows are four bytes per pixel, so an alignment of 4 never pads. A zero row length
		// and zero skips read rows tightly packed at the given width. Frame restores the client's
		// values.
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
		GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
		GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
		GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
		GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, y, width, rows, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
	}

	public static void deleteTexture(int texture) {
		if (texture != 0) GL11.glDeleteTextures(texture);
	}

	/** The internal format of a texture's first level. */
	public static int formatOf(int texture) {
		int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
		// An unsized depth format is turned into a sized one from its depth bits, depth type and
		// stencil size.
		if (format == GL11.GL_DEPTH_COMPONENT || format == GL30.GL_DEPTH_STENCIL) {
			int bits = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL14.GL_TEXTURE_DEPTH_SIZE);
			int type = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL30.GL_TEXTURE_DEPTH_TYPE);
			boolean stencil = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL30.GL_TEXTURE_STENCIL_SIZE) > 0;
			boolean floating = type == GL11.GL_FLOAT;
			// Example: an unsized DEPTH_COMPONENT with 24 bits of unsigned depth becomes
			// DEPTH_COMPONENT24. A bit count other than 16, 24 or 32 leaves the unsized format as
			// it is.
			if (stencil) {
				format = floating ? GL30.GL_DEPTH32F_STENCIL8 : GL30.GL_DEPTH24_STENCIL8;
			} else if (floating) format = GL30.GL_DEPTH_COMPONENT32F;
			else if (bits == 16) format = GL14.GL_DEPTH_COMPONENT16;
			else if (bits == 32) format = GL14.GL_DEPTH_COMPONENT32;
			else if (bits == 24) format = GL14.GL_DEPTH_COMPONENT24;
		}
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
		return format;
	}

	public static int[] sizeOf(int texture) {
		int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		int[] size = {
				GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH),
				GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT)
		};
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
		return size;
	}

	// -- commands ---------------------------------------------------------------------------

	/** How a draw resolves against what is already in the target. */
	public enum Blend {
		NONE, ADDITIVE, MULTIPLY, TRANSLUCENT, PREMULTIPLIED, LIGHTEN
	}

	/** Maps a pipeline blend to the matching raw one. */
	public static Blend blend(GpuPipeline.Blend blend) {
		return switch (blend) {
			case ADDITIVE -> Blend.ADDITIVE;
			case MULTIPLY -> Blend.MULTIPLY;
			case TRANSLUCENT -> Blend.TRANSLUCENT;
			case PREMULTIPLIED -> Blend.PREMULTIPLIED;
		};
	}

	private static void applyBlend(Blend blend) {
		if (blend == Blend.NONE) {
			GL11.glDisable(GL11.GL_BLEND);
			return;
		}
		GL11.glEnable(GL11.GL_BLEND);
		GL14.glBlendEquation(GL14.GL_FUNC_ADD);
		switch (blend) {
			case ADDITIVE -> GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
			case MULTIPLY -> GL11.glBlendFunc(GL11.GL_DST_COLOR, GL11.GL_ZERO);
			case TRANSLUCENT -> GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
					GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
			case PREMULTIPLIED -> GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
			// Destination times (source + 1).
			case LIGHTEN -> GL11.glBlendFunc(GL11.GL_DST_COLOR, GL11.GL_ONE);
			case NONE -> {
			}
		}
	}

	/** One texture bound to a named sampler uniform, with the filter to sample it by. */
	public record Sampler(String name, int texture, Filter filter) {
	}

	public enum Filter {
		LINEAR, NEAREST,
		/** Nearest, with nearest mipmap selection. */
		ATLAS
	}

	/**
	 * Draws quads of a mesh with a program, explicit blend and depth state and named samplers,
	 * filling the program's {@code ModelViewMat}, {@code ProjMat}, {@code TextureMat},
	 * {@code ColorModulator} and {@code ModelOffset} uniforms where it has them. Depth writes are
	 * always off.
	 *
	 * @param baseVertex added to every index, in vertices
	 */
	public static void draw(Program program, GpuMesh mesh, int quads, int baseVertex, Blend blend, boolean depthTest,
			Matrix4f modelView, Vector4f color, Vector3f offset, Matrix4f extra, Sampler... samplers) {
		Buffer buffer = (Buffer) mesh.handle;
		GL20.glUseProgram(program.id);

		setMatrix(program, "ModelViewMat", modelView);
		setMatrix(program, "ProjMat", PROJECTION);
		setMatrix(program, "TextureMat", extra);
		int at = program.uniform("ColorModulator");
		if (at >= 0) GL20.glUniform4f(at, color.x, color.y, color.z, color.w);
		at = program.uniform("ModelOffset");
		if (at >= 0) GL20.glUniform3f(at, offset.x, offset.y, offset.z);

		// Samplers take units 0, 1, 2 and so on in argument order. Frame restores only the first
		// UNITS (8) units.
		for (int unit = 0; unit < samplers.length; unit++) {
			Sampler sampler = samplers[unit];
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, sampler.texture);
			// Without sampler objects the filter has no effect, and the texture's own parameters
			// apply.
			if (samplerObjects) GL33.glBindSampler(unit, switch (sampler.filter) {
				case LINEAR -> samplerLinear;
				case NEAREST -> samplerNearest;
				case ATLAS -> samplerAtlas;
			});
			at = program.uniform(sampler.name);
			if (at >= 0) GL20.glUniform1i(at, unit);
		}

		applyBlend(blend);
		if (depthTest) {
			GL11.glEnable(GL11.GL_DEPTH_TEST);
			// A reversed projection puts nearer surfaces at larger depths, so the test flips.
			GL11.glDepthFunc(reversedDepth() ? GL11.GL_GEQUAL : GL11.GL_LEQUAL);
		} else GL11.glDisable(GL11.GL_DEPTH_TEST);
		// Frame restores the client's depth mask on close.
		GL11.glDepthMask(false);

		GL30.glBindVertexArray(vao);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer.id);
		int stride = buffer.textured ? 24 : 12;
		GL20.glEnableVertexAttribArray(0);
		GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0);
		if (buffer.textured) {
			GL20.glEnableVertexAttribArray(1);
			GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 12);
			GL20.glEnableVertexAttribArray(2);
			// Normalized, so bytes 0..255 reach the shader as 0..1.
			GL20.glVertexAttribPointer(2, 4, GL11.GL_UNSIGNED_BYTE, true, stride, 20);
		} else {
			GL20.glDisableVertexAttribArray(1);
			GL20.glDisableVertexAttribArray(2);
		}

		ensureIndices(quads);
		// Binding the element buffer here, while Squall's vertex array is bound, stores it in that
		// vertex array and not the client's. For the same reason ensureIndices must only run after
		// the bind above.
		GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		// Every quad reads six indices, and baseVertex shifts them all. So the one shared index
		// buffer serves quads starting at any vertex of the mesh.
		GL32.glDrawElementsBaseVertex(GL11.GL_TRIANGLES, quads * 6, GL11.GL_UNSIGNED_INT, 0L, baseVertex);
	}

	/** Whether a view's farther depths project to the smaller fraction of the depth range. */
	private static boolean reversedDepth() {
		// The view looks down negative z, so z = -1 is nearer than z = -100. Comparing their
		// depths after the perspective divide shows which way the projection runs.
		Vector4f near = PROJECTION.transform(new Vector4f(0f, 0f, -1f, 1f));
		Vector4f far = PROJECTION.transform(new Vector4f(0f, 0f, -100f, 1f));
		return near.z / near.w > far.z / far.w;
	}

	private static void setMatrix(Program program, String name, Matrix4f matrix) {
		int at = program.uniform(name);
		if (at >= 0) {
			matrix.get(MATRIX);
			GL20.glUniformMatrix4fv(at, false, MATRIX);
		}
	}

	private static void ensureIndices(int quads) {
		if (quads <= indexQuads) return;
		// Grows to at least 1024 quads and at least double the old size, so uploads stay rare.
		// Example: a first draw of 10 quads builds 1024 quads (6144 indices); a later draw of 1500
		// builds max(1500, 2048) = 2048.
		int size = Math.max(quads, Math.max(1024, indexQuads * 2));
		IntBuffer indices = MemoryUtil.memAllocInt(size * 6);
		try {
			for (int q = 0; q < size; q++) {
				int v = q * 4;
				// Two triangles per quad over four consecutive vertices, sharing the v to v+2
				// diagonal; quad 1 gives 4,5,6,6,7,4.
				indices.put(v).put(v + 1).put(v + 2).put(v + 2).put(v + 3).put(v);
			}
			indices.flip();
			if (indexBuffer == 0) indexBuffer = GL15.glGenBuffers();
			GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
			indexQuads = size;
		} finally {
			MemoryUtil.memFree(indices);
		}
	}
}
