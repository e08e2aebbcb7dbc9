package adapter;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaResourceTest {
	private Application app;

	@Before
	public void setUp(){
		app = RuntimeEnvironment.getApplication();
		AdaResource.initialize(app);
	}

	@Test
	public void initializeMakesTheGameDirectoryNamedByAppNameEn(){
		String name = app.getString(app.getResources().getIdentifier("app_name_en", "string", app.getPackageName()));
		File base = new File(AdaResource.getBaseDirectory());
		assertEquals(app.getExternalFilesDir(name), base);
		assertTrue(base.isDirectory());
		assertTrue(new File(base, "update").isDirectory());
	}
}
