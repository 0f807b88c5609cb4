package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {
	
	//****************************
	//> Данные
	
	/** Сохраненный уровень, с которого продолжается игра */
	public int level;
	
	/** Включен ли звук */
	public boolean soundEnabled = true;
	
	//****************************
	//> Рекордстор
	
	private RecordStore store = null;

	//****************************
	//> Служебные функции
	
	/** 
	 * Подключиться к хранилищу данных
	 */
	public ScoreStore() throws Exception {
		// The store is expected to hold exactly one record; any other count is reset to defaults.
		store = RecordStore.openRecordStore("NRK SCORE", true);
		
		int count = store.getNumRecords();
		if(count != 1) {
			resetSettings();
		} else {
			loadSettings();
		}
			
	}
	
	/**
	 * Загрузить настройки
	 */
	private void loadSettings() {
		try {
			// Record ids start at 1, so the single settings record is id 1.
			int size = store.getRecordSize(1);
			if(size > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				// Layout is an int level followed by a boolean, in the same order save writes
				// them.
				level = dis.readInt();
				soundEnabled = dis.readBoolean();
				dis.close();
				bais.close();
			}
		} catch (Exception e) {
			// A corrupt or short record is replaced by defaults, and those defaults are saved.
			resetSettings();
		}
	}
	
	/**
	 * Сбросить настройки
	 *
	 */
	private void resetSettings() {
		try {
			level = 0;
			soundEnabled = true;
			save();
		} catch (Exception e) {}
	}
	
	/**
	 * Закрыть хранилище
	 * @throws Exception
	 */
	public final void close() throws Exception {
		if(store != null) {
			store.closeRecordStore();
		}
	}
	
	/**
	 * Сохранить данные
	 * @throws Exception
	 */
	public final void save() throws Exception {
		try {
			// The store is deleted and recreated so the new record always gets id 1, which
			// loadSettings reads.
			if(store.getNumRecords() > 0) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore("NRK SCORE");
				store = RecordStore.openRecordStore("NRK SCORE", true);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeInt(level);
			dos.writeBoolean(soundEnabled);
			
			dos.flush();
			
			byte scoreData[] = baos.toByteArray();
			
			// On first save of an empty store, addRecord creates record 1 directly.
			store.addRecord(scoreData, 0, scoreData.length);
			
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
