/*
 * Runs the game-side pieces once each and prints what they do. It sets up resource storage and
 * round-trips a save file, then makes one echo exchange with a loopback server. It then draws a
 * line of ASCII and wide text through the recording GL and prints where each quad landed, and
 * finally deletes the GL objects and destroys the font.
 */
package adapter;

import android.app.Application;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game's part, once each, under Robolectric: mvn -B test -Dtest=Example. Not a test; the plain
 * test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AdaResource.initialize(app);
		System.out.println("game directory: " + AdaResource.getBaseDirectory());
		AdaResource.setFileContent("save.dat", "level=3".getBytes(StandardCharsets.UTF_8), false);
		System.out.println("save.dat: " + new String(AdaResource.getFileContent("save.dat").readAllBytes(), StandardCharsets.UTF_8));

		try(StubGameServer server = new StubGameServer(0)){
			// 1024 bounds the size of the reply that connect accepts.
			byte[] reply = AdaSocket.connect("127.0.0.1", server.getPort(), 1024, "hello server".getBytes(StandardCharsets.UTF_8));
			System.out.println("server replied: " + new String(reply, StandardCharsets.UTF_8));
		}

		StubGL11 renderer = new StubGL11();
		AdaEGL11 egl = new AdaEGL11(renderer.gl);
		AdaFont font = new AdaFont(16, 256, 256, 1);
		char[] line = "Score: 42 \u5206".toCharArray();
		font.drawText(egl, line, 0, line.length, 8, 8, 1);
		System.out.println("drew \"" + new String(line) + "\": " + renderer.uploads.size() + " glyphs uploaded, " + renderer.draws.size() + " quads drawn");
		// Indexing draws by character position assumes that each character of the line made one
		// draw, in order.
		for(int i = 0; i < line.length; i++){
			StubGL11.Draw d = renderer.draws.get(i);
			System.out.println("  '" + line[i] + "' quad " + d.quad + " at x=" + d.x + " y=" + d.y);
		}
		// clearTexture deletes the font's textures and buffers through the GL wrapper, whereas
		// destroy takes no wrapper.
		font.clearTexture(egl);
		font.destroy();
	}
}
