package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class RecordStoreHelperTest {

	@Test
	public void aSavedRecordIsReadBackAndReplacedUntilTheStoreIsDeleted() {
		RecordStoreHelper store = new RecordStoreHelper("helperTest");
		assertEquals(0, store.getRecordCount());
		store.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
		store.setRecord(1, new byte[] { 4, 5 }, 0, 2);
		store.closeStore();
		assertArrayEquals(new byte[] { 4, 5 }, store.getRecord(1));
		assertEquals(1, store.getRecordCount());
		store.deleteStore();
		assertEquals(0, new RecordStoreHelper("helperTest").getRecordCount());
	}
}
