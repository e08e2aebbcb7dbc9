/*
 * Forwards each call unchanged to the wrapped GL11, and adds drawQuadrangle, which binds a texture
 * and three buffers and draws one quad from them. Callers first create and fill buffers and
 * textures through the gen, data and image methods. They then pass those ids to drawQuadrangle,
 * placing each quad with translate and scale between pushMatrix and popMatrix.
 */
package adapter;

import android.opengl.GLES10;
import android.opengl.GLES11;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * AdaFont的GL接口，包装渲染器的GL11<br>
 * 每个quad有4个顶点(L,B L,T R,T R,B)，顶点为2个GL_SHORT，纹理坐标为2个GL_FLOAT
 */
public class AdaEGL11 {
	/**
	 * The renderer's GL; the wrapper keeps no state of its own, so the bindings in effect are
	 * whatever the last call left.
	 */
	private GL11 gl;
	
	public AdaEGL11(GL11 gl){
		this.gl = gl;
	}
	
	public void glGenBuffers(int n, int[] buffers, int offset){
		gl.glGenBuffers(n, buffers, offset);
	}
	
	public void glBindBuffer(int target, int buffer){
		gl.glBindBuffer(target, buffer);
	}
	
	public void glBufferData(int target, int size, Buffer data, int usage){
		gl.glBufferData(target, size, data, usage);
	}
	
	public void glGenTextures(int n, int[] textures, int offset){
		gl.glGenTextures(n, textures, offset);
	}
	
	public void glBindTexture(int target, int texture){
		gl.glBindTexture(target, texture);
	}
	
	public void glTexParameterf(int target, int pname, float param){
		gl.glTexParameterf(target, pname, param);
	}
	
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels){
		gl.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}
	
	public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels){
		gl.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}
	
	public void glDeleteBuffers(int n, int[] buffers, int offset){
		gl.glDeleteBuffers(n, buffers, offset);
	}
	
	public void glDeleteTextures(int n, int[] textures, int offset){
		gl.glDeleteTextures(n, textures, offset);
	}
	
	public void pushMatrix(){
		gl.glPushMatrix();
	}
	
	public void popMatrix(){
		gl.glPopMatrix();
	}
	
	public void translate(float x, float y, float z){
		gl.glTranslatef(x, y, z);
	}
	
	public void scale(float x, float y, float z){
		gl.glScalef(x, y, z);
	}
	/**
	 * 绘制一个quad
	 * 
	 * @param offset quad的4个索引在索引缓冲区中的字节偏移，第n个quad为n * 8
	 */
	public void drawQuadrangle(int texture, int vertexBuffer, int texCoordBuffer, int indexBuffer, int offset){
		gl.glBindTexture(GLES10.GL_TEXTURE_2D, texture);
		gl.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBuffer);
		// The vertex pointer records the buffer bound at this moment, so binding the texture
		// coordinate buffer to GL_ARRAY_BUFFER next does not move it; stride 0 means tightly
		// packed pairs from byte 0.
		gl.glVertexPointer(2, GLES10.GL_SHORT, 0, 0);
		gl.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBuffer);
		gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		// The element buffer must be bound before this call for offset to count bytes into it; a
		// fan over L,B L,T R,T R,B fills the rectangle as two triangles that share the first
		// corner.
		gl.glDrawElements(GLES10.GL_TRIANGLE_FAN, 4, GLES10.GL_UNSIGNED_SHORT, offset);
	}
}
