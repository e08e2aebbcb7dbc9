/*
 * Caches glyphs in a set of OpenGL ES textures, each split into a grid of fontSize cells, and
 * draws text as one textured quad per character. Each texel is white, and its alpha holds the
 * glyph's coverage. drawText asks getTextureID for a character's slot id, which finds it through
 * charMap and a most-recently-used linked list. If the character is not cached, it is drawn at
 * four times the size into bitmap, averaged down and uploaded into a free cell, evicting the least
 * recently used slot when all are taken. The first getTextureID call builds the textures and quad
 * buffers and preloads characters 0..127 into ids 0..127, which eviction never frees.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES10;
import android.opengl.GLES11;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class AdaFont {
	/**
	 * 字符宽度缓存
	 */
	private float[] charWidth = new float[128];
	/**
	 * 纹理ID
	 */
	private int textureID[];
	/**
	 * 顶点数据缓冲区
	 */
	private int vertexBuffer;
	/**
	 * 纹理坐标缓冲区
	 */
	private int texBuffer;
	/**
	 * 纹理大小<br>
	 * 也是纹理缓冲区的大小
	 */
	private int sourceW, sourceH, block;
	/**
	 * 纹理坐个数
	 */
	private int count;
	/**
	 * 最大字符量
	 */
	private int limit;
	/**
	 * 字符高度和宽度
	 */
	private int fontSize;
	/**
	 * 当前空余空间的数量
	 */
	private int top;
	/**
	 * 空余空间
	 */
	private int free[];
	
	/**
	 * Shared by every instance: an index buffer holding 0..4095, built lazily by drawChar; 0 means
	 * not yet built.
	 */
	public static int idxBuffer;
	/**
	 * All zeros; setPixels copies (fontSize*4)^2 ints from it, so fontSize must be at most 32,
	 * since 128*128 = 16384.
	 */
	private static int resetBuffer[] = new int[16384];
	/**
	 * Scratch out-parameter for glGenBuffers and glGenTextures; static, so shared by all
	 * instances.
	 */
	private static int genBuffer[] = new int[1];
	private static ByteBuffer idxContent = getByteBuffer(8192);
	static{
		// 4096 shorts fill the 8192-byte buffer exactly; flip sets its limit to 8192 so
		// glBufferData uploads all of it.
		for(int i = 0; i < 4096; i++){
			idxContent.putShort((short)i);
		}
		idxContent.flip();
		idxBuffer = 0;
	}
	
	/**
	 * Mutable map key hashed and compared by code point; the field key is reused for lookups so a
	 * lookup allocates nothing.
	 */
	private class CharKey{
		public int ch;
		
		public CharKey(){
			
		}
		
		public CharKey(int ch) {
			this.ch = ch;
		}
		
		@Override
		public boolean equals(Object o) {
			return ch == ((CharKey)o).ch;
		}
		
		@Override
		public int hashCode() {
			return ch;
		}
		
		public CharKey setKey(int ch){
			this.ch = ch;
			return this;
		}
	}
	
	/**
	 * head is the most recently used character, tail the least; removeNode takes from tail.
	 */
	private Node head, tail;
	private CharKey key = new CharKey();
	
	/**
	 * One cached character: ch is its code and id its slot, where id / count is the texture index
	 * and id % count the cell within it.
	 */
	private class Node{
		public int ch,id;
		
		public Node next,prev;
		
		public Node(int ch, int id) {
			this.ch = ch;
			this.id = id;
		}
		
		@Override
		public boolean equals(Object o) {
			return ch == ((Node)o).ch;
		}
	}
	/**
	 * 字体文件的绘制工具
	 */
	private Paint paint;
	/**
	 * 文字的缓冲区，用于创建纹理
	 */
	private Bitmap bitmap;
	/**
	 * 字符纹理的缓冲区
	 */
	private Canvas canvas;
	/**
	 * 字符串的缓冲区
	 */
	private char charBuffer[] = new char[1];
	/**
	 * 字符缓存的索引
	 */
	private HashMap<CharKey,Node> charMap = new HashMap<CharKey,Node>();
	
	public AdaFont(int fontSize, int w, int h, int block){
		this.fontSize = fontSize;
		sourceW = w;
		sourceH = h;
		this.block = block;
		// Example: fontSize 16 on a 256x256 texture gives 16 columns x 16 rows = 256 cells per
		// texture; with block 2, limit is 512 slots.
		count = (sourceW / fontSize) * (sourceH / fontSize);
		limit = count * block;
		int tSize = fontSize * 4;
		bitmap = Bitmap.createBitmap(tSize, tSize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setTextSize(tSize);
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		// Widths are measured at four times the size, then divided by 4; entries 0..30 and 127
		// stay 0.
		for(int i = 31; i < 127; i++){
			charBuffer[0] = (char) i;
			charWidth[i] = paint.measureText(charBuffer, 0, 1) / 4;
		}
		charWidth[' '] = fontSize / 2;
		
		free = new int[limit];
		// free is a stack popped from the top: free[limit-1] = 0, so ids are handed out 0, 1, 2,
		// ... in order, which is how the preload gives character i the id i.
		for(int i = 0; i < limit; i++){
			free[i] = limit - i - 1;
		}
		top = limit;
	}
	
	/**
	 * Pushes at the head as most recent. A new CharKey is stored because the shared key field is
	 * changed on every lookup and would corrupt the map if kept as a stored key.
	 */
	private void appendNode(Node node){
		if(head != null){
			node.next = head;
			head.prev = node;
			head = node;
		}else{
			head = tail = node;
		}
		charMap.put(new CharKey(node.ch),node);
	}
	/**
	 * 创建缓冲区，可用于创建顶点数据缓冲，以及索引缓存，也可以创建纹理坐标缓冲区。
	 * @param egl
	 * @param flag GLES11.GL_ARRAY_BUFFER 或GLES11.GL_ELEMENT_ARRAY_BUFFER
	 * @param buffer 缓冲数据
	 * @return id
	 */
	private int buildBuffer(AdaEGL11 egl, int flag, ByteBuffer buffer){
		// Leaves the new buffer bound to flag.
		egl.glGenBuffers(1, genBuffer, 0);
		egl.glBindBuffer(flag, genBuffer[0]);
		egl.glBufferData(flag, buffer.limit(), buffer, GLES11.GL_STATIC_DRAW);
		return genBuffer[0];
	}
	/**
	 * 创建文字纹理<br>
	 * 文字纹理格式为GL_RGBA，大小为sourceW * sourceH<br>
	 * 纹理过滤为GL_LINEAR, 其它与默认相同
	 */
	private int buildTexture(AdaEGL11 egl){
		egl.glGenTextures(1, genBuffer, 0);
		egl.glBindTexture(GLES10.GL_TEXTURE_2D, genBuffer[0]);
		egl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
		egl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
		egl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		egl.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		// allocateDirect zero-fills, so each texture starts fully transparent.
		ByteBuffer buffer = getByteBuffer(sourceW * sourceH * 4);
		egl.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, sourceW, sourceH, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, buffer);
		return genBuffer[0];
	}
	/**
	 * 创建所有的缓冲区，末尾的128组顶点按ASCLL码字符的实际宽度生成，并预先载入前128个字符
	 */
	private void buildTextureBuffer(AdaEGL11 egl){
		textureID = new int[block];
		for(int i = 0; i < textureID.length; i++){
			textureID[i] = buildTexture(egl);
		}
		// c quads: the first count are full fontSize squares, one per cell; the extra 128 cover
		// cells 0..127 again, with the width trimmed to that ASCII character's measured width.
		int column = sourceW / fontSize, c = count + 128;
		// Per quad, 4 vertices x 2 shorts = 16 bytes in vb, and 4 vertices x 2 floats = 32 bytes
		// in tb.
		ByteBuffer vb = getByteBuffer(2 * c * 8);
		ByteBuffer tb = getByteBuffer(4 * c * 8);
		short x, y, w, h;
		for(int i = 0; i < c; i++){
			int id = i >= count ? i - count : i;
			x = (short) (id % column * fontSize);
			y = (short) (id / column * fontSize);
			w = h = (short) fontSize;
			if(i >= count){
				w = (short) charWidth[id];
			}
			// L,B, L,T, R,T, R,B,
			vb.putShort((short) 0).putShort((short) 0);
			vb.putShort((short) 0).putShort(h);
			vb.putShort(w).putShort(h);
			vb.putShort(w).putShort((short) 0);
						
			// Texture coordinates are the cell rectangle scaled to 0..1; e.g. x 32 and w 16 on
			// width 256 give s0 0.125 and s1 0.1875.
			float s0 = (float) x / sourceW, t0 = (float) y / sourceH, s1 = (float) (x + w) / sourceW, t1 = (float) (y + h) / sourceH;
			tb.putFloat(s0).putFloat(t0);
			tb.putFloat(s0).putFloat(t1);
			tb.putFloat(s1).putFloat(t1);
			tb.putFloat(s1).putFloat(t0);
		}
		vb.flip();
		tb.flip();
		vertexBuffer = buildBuffer(egl, GLES11.GL_ARRAY_BUFFER, vb);
		texBuffer = buildBuffer(egl, GLES11.GL_ARRAY_BUFFER, tb);
		// 开始执行预定义操作
		for(int i = 0; i < 128; i++){
			// textureID is already set here, so these nested getTextureID calls skip the build and
			// fill ids 0..127 in order.
			getTextureID(egl, i);
		}
	}
	/**
	 * 根据指定的文字索引绘制字符
	 * 
	 * @param id
	 *            字符所在的缓存索引
	 */
	private void drawChar(AdaEGL11 egl, int id){
		// Built on first draw and shared across instances, so only the first instance to draw
		// creates it.
		if(idxBuffer == 0){
			idxBuffer = buildBuffer(egl, GLES11.GL_ELEMENT_ARRAY_BUFFER, idxContent);
		}
		// Ids below 128 hold the preloaded ASCII characters and use the trimmed quad at count +
		// id; other ids use the full cell quad. With count 256, id 65 gives quad 321 and offset
		// 2568, while id 300 gives texture 1, quad 44 and offset 352.
		int add = id >= 128 ? 0 : count;
		egl.drawQuadrangle(textureID[id / count], vertexBuffer, texBuffer, idxBuffer, (id % count + add) * 8);
	}
	
	/**
	 * Direct buffer in native byte order, the form the GL calls read from.
	 */
	public static ByteBuffer getByteBuffer(int length){
		ByteBuffer buffer = ByteBuffer.allocateDirect(length);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}
	
	/**
	 * 取得字符的所在缓存<br>
	 * 成功时返回相应的缓存索引，没有则返回null
	 * 
	 * @param ch
	 *            字符的Unicode编码
	 */
	private Node getNode(int ch){
		// A found node is moved to the head so the tail stays the least recently used; a node
		// already at the head is left as is. Returns null if the character is not cached.
		Node node = charMap.get(key.setKey(ch));
		if(node != null && node != head){
			if(node != tail){
				// The node is neither head nor tail here, so both neighbours exist.
				node.prev.next = node.next;
				node.next.prev = node.prev;
			}else{
				tail = tail.prev;
				tail.next = null;
			}
			node.prev = null;
			node.next = head;
			head.prev = node;
			head = node;
		}
		return node;
	}
	/**
	 * 创建一个新纹理，自动记录字符的内容<br>
	 * 创建的纹理包含字符的编码位置，当字符已存在时，则不会新创建<br>
	 * 这里会把字符内容写入到已创建的纹理中去，请务必保留Bitmap缓冲区的存在
	 * 
	 * @return 返回创建的新纹理ID
	 */
	private int getTextureID(AdaEGL11 egl, int ch){
		// The first call builds all textures and preloads 0..127 before the lookup, so an ASCII
		// character always finds its preloaded node.
		if(textureID == null){
			buildTextureBuffer(egl);
		}
		Node node = getNode(ch);
		if(node != null)
			return node.id;
		// 检查是否用完
		while(charMap.size() >= limit){
			node = removeNode();
			if(node.id >= 128){
				free[top++] = node.id;
				break;
			}
			appendNode(node);
		}
		// 取剩下的空余空间
		node = new Node(ch, free[--top]);
		appendNode(node);
		// 清空字符画缓冲
		bitmap.setPixels(resetBuffer, 0, fontSize * 4, 0, 0, fontSize * 4, fontSize * 4);
		charBuffer[0] = (char) ch;
		// 开始绘制
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The baseline is placed at -top - descent, with ASCII raised 2 px and other characters
		// lowered 2 px at the 4x scale.
		if(ch > 0 && ch < 128)
			canvas.drawText(charBuffer, 0, 1, 0, -fm.top - fm.descent - 2, paint);
		else
			canvas.drawText(charBuffer, 0, 1, 0, -fm.top - fm.descent + 2, paint);
		// 将4倍大小的字符画按4x4取平均值缩小为透明度
		ByteBuffer buffer = ByteBuffer.allocate(fontSize * fontSize * 4);
		// One strip of 4 source rows, fontSize*4 pixels wide; row r starts at r*fontSize*4, hence
		// the offsets fontSize*4, *8 and *12 below.
		int pixels[] = new int[fontSize * 4 * 4];
		int val;
		for(int y = 0; y < fontSize; y++){
			bitmap.getPixels(pixels, 0, fontSize * 4, 0, y * 4, fontSize * 4, 4);
			for(int i = 0; i < fontSize; i++){
				val = 0;
				// Sums the low (blue) byte of the 4x4 block behind output pixel i; val/16 is their
				// average in 0..255, written as alpha under white RGB.
				val += pixels[i * 4 + 0] & 255;
				val += pixels[i * 4 + 1] & 255;
				val += pixels[i * 4 + 2] & 255;
				val += pixels[i * 4 + 3] & 255;
				val += pixels[i * 4 + (fontSize * 4) + 0] & 255;
				val += pixels[i * 4 + (fontSize * 4) + 1] & 255;
				val += pixels[i * 4 + (fontSize * 4) + 2] & 255;
				val += pixels[i * 4 + (fontSize * 4) + 3] & 255;
				val += pixels[i * 4 + (fontSize * 8) + 0] & 255;
				val += pixels[i * 4 + (fontSize * 8) + 1] & 255;
				val += pixels[i * 4 + (fontSize * 8) + 2] & 255;
				val += pixels[i * 4 + (fontSize * 8) + 3] & 255;
				val += pixels[i * 4 + (fontSize * 12) + 0] & 255;
				val += pixels[i * 4 + (fontSize * 12) + 1] & 255;
				val += pixels[i * 4 + (fontSize * 12) + 2] & 255;
				val += pixels[i * 4 + (fontSize * 12) + 3] & 255;
				buffer.put((byte) 0xff);
				buffer.put((byte) 0xff);
				buffer.put((byte) 0xff);
				buffer.put((byte) (val / 16));
			}
		}
		buffer.flip();
		// 根据id绑定纹理和计算
		int column = sourceW / fontSize;
		// Example with fontSize 16, 16 columns and count 256: id 300 goes to texture 1, cell 44,
		// at x 192, y 32.
		int texID = node.id / count;
		int pos = node.id % count;
		egl.glBindTexture(GLES10.GL_TEXTURE_2D, textureID[texID]);
		egl.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, pos % column * fontSize, pos / column * fontSize, fontSize, fontSize, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, buffer);
		return node.id;
	}
	/**
	 * 移除缓冲区，为新的文字腾出位置
	 * 
	 * @return 被移除的缓冲区
	 */
	private Node removeNode(){
		// Precondition: the list is non-empty; getTextureID only calls this while charMap holds
		// limit entries.
		Node node = tail;
		if(tail != head){
			tail = tail.prev;
			tail.next = null;
		}else{
			head = tail = null;
		}
		charMap.remove(key.setKey(node.ch));
		return node;
	}
	
	/**
	 * 取得单个字符的宽度，非ASCLL码字符按字号宽度计算
	 * 
	 * @param chr
	 *            字符的Unicode编码
	 * @return 字符宽度
	 */
	public float charWidth(int chr){
		// Only codes 1..127 use measured widths; everything else advances a full fontSize.
		return chr > 0 && chr < 128 ? charWidth[chr] : fontSize;
	}
	/**
	 * 清除文字纹理，不会释放bitmap占用的内存。
	 * 纹理是在显存中，而bitmap是在内存中，这里只能清除显存中的对象，其余还需自己手动处理。<br>
	 */
	public void clearTexture(AdaEGL11 gl){
		// Resets the slots and the LRU list so the next getTextureID rebuilds textures and buffers
		// and preloads ASCII again. idxBuffer is static, so it is deleted for every instance.
		gl.glDeleteBuffers(2, new int[]{vertexBuffer,texBuffer}, 0);
		vertexBuffer = texBuffer = 0;
		if(textureID != null){
			gl.glDeleteTextures(textureID.length, textureID, 0);
			textureID = null;
		}
		head = tail = null;
		for(int i = 0; i < limit; i++){
			free[i] = limit - i - 1;
		}
		top = limit;
		charMap.clear();
		if(idxBuffer != 0){
			gl.glDeleteBuffers(1, new int[]{idxBuffer}, 0);
			idxBuffer = 0;
		}
	}
	/**
	 * 释放掉文字的缓冲区<br>
	 * 此方法之后所有图片不能再使用，因此仅在必要时才调用这个方法
	 */
	public void destroy(){
		// After this, getTextureID can no longer draw new characters, since it draws into bitmap.
		bitmap.recycle();
	}
	/**
	 * 绘制一个字符串。坐标和角度以绘制初始点进行计算，所有矩阵操作以最后一次设置的为参考<br>
	 * 需要处理大小写的 ASCLL吗码字符<br>
	 * 
	 * @param egl
	 * @param chars
	 *            字符数组
	 * @param offset
	 *            数组偏移量
	 * @param count
	 *            字符个数
	 * @param x
	 *            绘制x坐标
	 * @param y
	 *            绘制y坐标
	 * @param scale
	 *            缩放，1为原始大小
	 */
	public void drawText(AdaEGL11 egl, char[] chars, int offset, int count, float x, float y, float scale){
		// Inside this method count is the parameter, the number of characters, not the per-texture
		// cell count that drawChar reads from the field.
		int shifted = 0;
		egl.pushMatrix();
		if(x != 0 || y != 0)
			egl.translate(x, y, 0);
		if(scale != 1f)
			egl.scale(scale, scale, 1);
		for(int i = offset; i < offset + count; i++){
			char c = chars[i];
			if(c < 0x20 || (c >= 0x80 && c < 0x100))// 去除特殊字符
				continue;
			// shifted records whether the +3 y offset for characters below 0x100 is applied, so a
			// translate happens only when the text switches between those and wider characters.
			if(c >= 0x100){
				if(shifted == 1){
					egl.translate(0, -3, 0);
					shifted = 0;
				}
			}else if(shifted == 0){
				egl.translate(0, 3, 0);
				shifted = 1;
			}
			drawChar(egl, getTextureID(egl, c));
			// The advance is in glyph units, and the scale set above multiplies it.
			egl.translate(charWidth(c), 0, 0);
		}
		egl.popMatrix();
	}
}
