/*
 * Checks that RecordStore data persists in the app's files directory: a record survives closing
 * and reopening, a deleted record's id is not given out again, and a deleted store cannot be
 * reopened without the create flag. Each test sets GameActivity.baseDir before opening any store.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.tordetix.android.GameActivity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tordetix.android.J2meTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(J2meTestRunner.class)
public class RecordStoreTest {

	@Test
	public void recordSurvivesReopeningAndIdsAreNotReused() throws Exception {
		GameActivity.baseDir = RuntimeEnvironment.getApplication().getFilesDir();
		RecordStore rs = RecordStore.openRecordStore("taskui_cache", true);
		// Offset 1 and length 3 store only the bytes 1, 2 and 3, skipping the leading 9.
		int id = rs.addRecord(new byte[] { 9, 1, 2, 3 }, 1, 3);
		rs.closeRecordStore();

		rs = RecordStore.openRecordStore("taskui_cache", false);
		assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getRecord(id));
		rs.deleteRecord(id);
		// The next id after a delete must differ from the deleted one.
		assertNotEquals(id, rs.addRecord(new byte[1], 0, 1));
	}

	@Test
	public void deletedStoreIsNotOpenedWithoutCreate() throws Exception {
		GameActivity.baseDir = RuntimeEnvironment.getApplication().getFilesDir();
		RecordStore.openRecordStore("image_cache", true).closeRecordStore();
		RecordStore.deleteRecordStore("image_cache");
		try {
			// With create false, opening a deleted store must throw IOException; reaching fail
			// means it opened.
			RecordStore.openRecordStore("image_cache", false);
			fail();
		} catch (IOException expected) {
		}
	}
}
