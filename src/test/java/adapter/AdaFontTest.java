/*
 * Drives AdaFont through AdaEGL11 into a recording GL11 that keeps texture uploads, buffer
 * contents and each draw's quad, origin and scale. The tests check the quad, width, glyph pixels
 * and position of each drawn character. They also check that wide-glyph cells are reused once the
 * cache is full, and that GL objects are rebuilt after clearTexture.
 */
package adapter;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** fontSize 16 on 256 x 256 textures: 16 columns, 256 cells a texture, ASCII quads at 256 + ch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdaFontTest {
	private StubGL11 stub;
	private AdaEGL11 egl;
	private AdaFont font;

	@Before
	public void setUp(){
		// A new GL context: the shared index buffer of an earlier one is gone.
		AdaFont.idxBuffer = 0;
		stub = new StubGL11();
		egl = new AdaEGL11(stub.gl);
		// Cell n of this grid has its corner at (n % 16 * 16, n / 16 * 16), which alphaOfCell
		// relies on.
		font = new AdaFont(16, 256, 256, 1);
	}

	/**
	 * Fails unless the text makes exactly one draw, so it suits single characters.
	 */
	private StubGL11.Draw draw(String text){
		int before = stub.draws.size();
		font.drawText(egl, text.toCharArray(), 0, text.length(), 0, 0, 1);
		assertEquals(before + 1, stub.draws.size());
		return stub.draws.get(before);
	}

	/** Alpha summed over the last upload into the cell. */
	private int alphaOfCell(int cell){
		// Scanning from the newest upload reports the glyph now in a reused cell; for example,
		// cell 129 matches x 16, y 128.
		for(int i = stub.uploads.size() - 1; i >= 0; i--){
			StubGL11.Upload u = stub.uploads.get(i);
			if(u.x == cell % 16 * 16 && u.y == cell / 16 * 16){
				int sum = 0;
				// Every fourth byte from index 3 is the alpha of an RGBA pixel.
				for(int p = 3; p < u.pixels.length; p += 4) sum += u.pixels[p] & 255;
				return sum;
			}
		}
		fail("no upload into cell " + cell);
		return 0;
	}

	private short quadWidth(int quad){
		// The lowest buffer id, the first one generated, is read as the vertex buffer.
		byte[] vertices = stub.buffers.get(stub.buffers.keySet().stream().sorted().toList().get(0));
		// Each quad takes 4 vertices of 2 shorts, 16 bytes; byte 8 is the R of the third vertex,
		// which equals the width when the left edge is 0.
		return ByteBuffer.wrap(vertices).order(ByteOrder.nativeOrder()).getShort(quad * 16 + 8);
	}

	@Test
	public void drawTextDrawsEachCharacterWithItsOwnQuad(){
		char[] text = "#\tHi~\u00e9\u4e2d!".toCharArray();
		// Offset 1 and count 7 cover everything after '#', drawn at origin (10, 20) with scale 2.
		font.drawText(egl, text, 1, 7, 10, 20, 2);
		// '\t' and '\u00e9' are skipped, '#' lies before the offset.
		char[] drawn = {'H', 'i', '~', '\u4e2d', '!'};
		assertEquals(drawn.length, stub.draws.size());
		float x = 10;
		for(int k = 0; k < drawn.length; k++){
			char c = drawn[k];
			StubGL11.Draw d = stub.draws.get(k);
			int cell = c < 128 ? c : 128;
			// ASCII quads sit at 256 + c, while the first wide glyph takes cell 128 and quad 128.
			assertEquals(c < 128 ? 256 + c : 128, d.quad);
			assertEquals(c < 128 ? (short) font.charWidth(c) : 16, quadWidth(d.quad));
			assertTrue(font.charWidth(c) > 0);
			assertTrue("glyph pixels of " + c, alphaOfCell(cell) > 0);
			assertEquals(x, d.x, 0.001f);
			// At scale 2, ASCII quads land 6 below the y of 20 where the wide glyph lands.
			assertEquals(c < 128 ? 26 : 20, d.y, 0.001f);
			assertEquals(2, d.scale, 0);
			// The pen advances by scale times width: 'H' at 10 puts 'i' at 10 + 2 *
			// charWidth('H').
			x += 2 * font.charWidth(c);
		}
	}

	@Test
	public void aFullCacheGivesTheLeastRecentlyUsedWideCellToTheNewGlyph(){
		assertEquals(256 + 'H', draw("H").quad);
		// These 128 glyphs fill cells 128 to 255, every cell left over after ASCII.
		for(char c = '\u4e00'; c < '\u4e80'; c++){
			assertEquals(128 + c - '\u4e00', draw(String.valueOf(c)).quad);
		}
		assertEquals(128, draw("\u4e00").quad);
		int uploads = stub.uploads.size();
		// '\u4e01' is now the least recently used wide glyph.
		assertEquals(129, draw("\u4e80").quad);
		assertEquals(uploads + 1, stub.uploads.size());
		assertEquals(128, draw("\u4e00").quad);
		assertEquals(256 + 'H', draw("H").quad);
		assertEquals(256 + 'A', draw("A").quad);
		// Neither the ASCII redraw nor the first 'A' uploads anything, so the ASCII cells were
		// already filled.
		assertEquals(uploads + 1, stub.uploads.size());
		assertEquals(130, draw("\u4e01").quad);
	}

	@Test
	public void clearTextureDeletesTheGLObjectsAndTheNextDrawBuildsThemAgain(){
		draw("A");
		assertEquals(1, stub.textures.size());
		assertEquals(3, stub.buffers.size());
		font.clearTexture(egl);
		assertTrue(stub.textures.isEmpty());
		assertTrue(stub.buffers.isEmpty());
		int uploads = stub.uploads.size();
		assertEquals(256 + 'A', draw("A").quad);
		assertEquals(1, stub.textures.size());
		assertEquals(3, stub.buffers.size());
		// Rebuilding uploads 128 cells again before 'A' is drawn.
		assertEquals(uploads + 128, stub.uploads.size());
		font.destroy();
	}
}
