package adapter;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the game's renderer (OpenGL ES is not rebuilt here): a GL11 that hands out ids from
 * glGen*, keeps the live textures and buffers, the buffer contents and the texture uploads, and
 * records each glDrawElements with the texture bound and where the matrix put it. Any other GL
 * call is accepted and does nothing.
 */
public class StubGL11 {
	/** One glTexSubImage2D: the texture bound, the rectangle and a copy of the pixels. */
	public static class Upload {
		public int texture, x, y, w, h;
		public byte[] pixels;
	}

	/** One glDrawElements: the texture bound, the quad (byte offset / 8), the origin and scale. */
	public static class Draw {
		public int texture, quad;
		public float x, y, scale;
	}

	public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
			new Class<?>[]{GL11.class}, (proxy, method, args) -> call(method.getName(), args));
	public final Set<Integer> textures = new HashSet<>();
	public final Map<Integer, byte[]> buffers = new HashMap<>();
	public final List<Upload> uploads = new ArrayList<>();
	public final List<Draw> draws = new ArrayList<>();

	private int nextId = 1, texture;
	private final Map<Integer, Integer> bound = new HashMap<>();
	/** x, y and scale of the current matrix. */
	private float[] matrix = {0, 0, 1};
	private final ArrayDeque<float[]> stack = new ArrayDeque<>();

	private Object call(String name, Object[] a) {
		switch (name) {
		case "glGenTextures":
		case "glGenBuffers":
			for (int i = 0; i < (int) a[0]; i++) {
				int id = nextId++;
				((int[]) a[1])[(int) a[2] + i] = id;
				if (name.equals("glGenTextures")) textures.add(id); else buffers.put(id, new byte[0]);
			}
			break;
		case "glDeleteTextures":
		case "glDeleteBuffers":
			for (int i = 0; i < (int) a[0]; i++) {
				int id = ((int[]) a[1])[(int) a[2] + i];
				if (name.equals("glDeleteTextures")) textures.remove(id); else buffers.remove(id);
			}
			break;
		case "glBindTexture":
			texture = (int) a[1];
			break;
		case "glBindBuffer":
			bound.put((Integer) a[0], (Integer) a[1]);
			break;
		case "glBufferData":
			buffers.put(bound.get(a[0]), bytes((Buffer) a[2], (int) a[1]));
			break;
		case "glTexSubImage2D": {
			Upload u = new Upload();
			u.texture = texture;
			u.x = (int) a[2];
			u.y = (int) a[3];
			u.w = (int) a[4];
			u.h = (int) a[5];
			u.pixels = bytes((Buffer) a[8], u.w * u.h * 4);
			uploads.add(u);
			break;
		}
		case "glPushMatrix":
			stack.push(matrix.clone());
			break;
		case "glPopMatrix":
			matrix = stack.pop();
			break;
		case "glTranslatef":
			matrix[0] += (float) a[0] * matrix[2];
			matrix[1] += (float) a[1] * matrix[2];
			break;
		case "glScalef":
			matrix[2] *= (float) a[0];
			break;
		case "glDrawElements": {
			Draw d = new Draw();
			d.texture = texture;
			d.quad = (int) a[3] / 8;
			d.x = matrix[0];
			d.y = matrix[1];
			d.scale = matrix[2];
			draws.add(d);
			break;
		}
		default:
		}
		return null;
	}

	private static byte[] bytes(Buffer buffer, int size) {
		ByteBuffer b = ((ByteBuffer) buffer).duplicate();
		b.position(0);
		byte[] out = new byte[size];
		b.get(out);
		return out;
	}
}
