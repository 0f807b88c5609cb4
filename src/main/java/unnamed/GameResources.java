/*
 * Holds the game's shared assets in one lazily created instance: sprite images read from one
 * packed strip, menu images, per-sprite drawing offsets and kinds, level grids with their texts
 * and start and exit cells, the text table, and tone data played through the Nokia Sound API. The
 * constructor loads the text table, so getInstance must run before the static getText or
 * getTextRange are used. Level data is cached by index, and getLevelData and getLevelTexts share
 * that cache. Both image loaders update the static imageCount and loadProgress counters so a
 * loading screen can show progress. One Sound at a time is kept in currentSound.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameResources {

	//****************************
	//> Данные
	
	
	
	/**
	 * Смещение картинки спрайта по X по его игровому id
	 */
	private static int offsetsX[] =
	{
		0, 0, 0, 0, -2, -2, 0, 0, 5, 5, 5, -2, -2, -2, 0, 0, 0, 0, 0, 0, 0, -2, -2, 5, 5, 5, -3,
		-3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0
	};

	
	/**
	 * Смещение картинки спрайта по Y
	 */
	private static int offsetsY[] =
	{
		0, 2, 2, 2, 5, 5, 2, 0, 2, 2, 2, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 5, 7, 2, 2, 2, 0, 0, -1, 0,
		0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2,
		2, 2, 1, 1, 0, 0, 0, 0, 0, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	
	public static byte menuTiles[] =
	{
		0, 0,0,0,0,0,0,0, 26,0,6,7,0,0,1,1,
		1,16,0,0,0,0,0,7, 0,0,0,0,0,7,15,0,
		0,0,0,7, 2,2,2,2,2,2,0,0,0,0,0,0
	};
	
	/**
	 * Passed whole to the Sound constructor, with format 1, by playMusic; this class never parses
	 * it.
	 */
	public byte musicData[] = {2,74,58,64,4,1,25,30,82,-124,98,78,37,82,69,-120,52,-62,-108,42,-124,-107,97,-54,40,-117,82,113,-123,88,89,4,-32,86,37,104,89,4,32,78,8,53,2,-48,39,4,-109,105,-120,-104,98,-119,80,-101,18,77,-123,80,90,38,24,69,36,-32,86,40,52,-108,-111,97,102,26,105,10,32,-28,82,69,-123,40,85,-92,-48,69,8,56,-123,20,-95,86,-112,-95,52,17,66,78,32,-91,10,-76,-116,73,-60,-86,72,-79,6,-104,85,9,43,18,-84,57,69,17,106,78,52,-85,11,32,-100,10,-60,-83,11,32,-124,9,-79,6,-104,89,9,39,18,108,47,67,13,44,-46,44,38,-126,-108,42,-62,112,34,-126,84,39,18,48,65,-92,16,-94,72,-80,-77,13,48,-77,16,113,-119,34,-62,-108,42,-46,20,33,66,104,34,-124,28,66,-118,80,-86,9,-96,-118,18,110,-121,16,0};
	
	/**
	 * playSound picks a row by soundIndex, so with four rows the valid indices are 0 to 3.
	 */
	public byte soundData[][] =
	{
		{2,74,58,64,4,0,31,28,-126,52,47,68,-111,-95,122,40,-115,11,-47,100,104,94,-124,104,66,-128,0},
		{2,74,58,64,4,0,25,0,-78,52,81,-118,17,-94,76,80,-115,16,98,-124,98,0},
		{2,74,58,64,4,0,33,34,-126,44,33,2,20,49,20,-111,-118,-120,-63,38,34,-94,44,89,22,0,0},
		{2,74,58,64,4,0,21,34,-94,45,33,4,-111,-127,10,16,-94,8,-96,0}
	};
	
		
	//****************************
	//> Ресурсы
	
	/** Игровые спрайты */
	public static Image images[] = null;
		
	/** Синглтон */
	private static GameResources instance = null;
	
	
	//****************************
	//> Функции
	
	/**
	 * Получение типа спрайта
	 * @param index 	игровой id спрайта
	 * @return 		тип спрайта
	 */
	public static int getSpriteKind(int index) {
		// Ids 15, 26 and 68 give 3 and id 6 gives 1. Any other id, negatives included, falls
		// through to 0.
		switch(index) {
		case 15: case 26: case 68:
			return 3;
		case 6:
			return 1;
		}
			return 0;
	}
	
	public static int getFlipKind(int index) {
		// There is no range check: only id 1 yields 3, and every other value yields 1.
		if(index == 1) {
			return 3;
		}
		return 1;
	}
	
	/** Синглтон */
	public static GameResources getInstance() {
		// The first call builds the instance, whose constructor reads the text table. Later calls
		// return that same object.
		if(instance == null) {
			instance = new GameResources();
		}
		return instance;
	}
	
	/** Получить картинку */
	public static Image getImage(int type, int frame) {
		try {
			// Before loadResources, or after releaseImages, images is null. The access then
			// throws, is caught below, and null is returned. For example, type 10 with frame 2
			// reads images[11].
			if(images[type + frame - 1] == null)
				System.out.println("Image N"+(type + frame)+" not loaded");
			// Index is 1-based: type + frame = 1 maps to images[0]; an index outside the
			// array is caught below and yields null.
			return images[type + frame - 1];
		}
		catch (Exception e) {
			System.out.println("Image N"+(type + frame)+" not loaded");
		}
		return null;
	}
	
	public static int getOffsetX(int type) {
		try {
			// An out-of-range type is logged and drawn with no X shift instead of failing.
			return offsetsX[type];
		}
		catch (Exception e) {
			System.out.println("type = "+type);
			return 0;
		}
	}
	
	public static int getOffsetY(int type) {
		// Unlike getOffsetX, an out-of-range type throws here.
		return offsetsY[type];
	}
	
	/**
	 * Получить данные уровня
	 */
	public final byte[] getLevelData(int levelIndex) {
		// loadedLevel starts at -1, so the first call always reads a file. Asking for the same
		// index again reuses the cached arrays.
		if(levelIndex != loadedLevel) {
			loadLevel(levelIndex);
		}
		return levelData;
	}
	
	public final String[] getLevelTexts(int levelIndex) {
		if(levelIndex != loadedLevel) {
			loadLevel(levelIndex);
		}
		return levelTexts;
	}
	
	private void loadLevel(int levelIndex) {
		loadedLevel = levelIndex;
		try {
			// Resource names are 1-based: level index 0 reads "/l1". The file holds an int width,
			// an int height, width*height cell bytes, an int text count and that many UTF strings.
			InputStream is = getClass().getResourceAsStream("/l"+(levelIndex+1));
			DataInputStream dis = new DataInputStream(is);
			int width = dis.readInt();
			int height = dis.readInt();
			this.width = width;
			this.height = height;
			// For example, a 20 by 15 level gives 300 cell bytes.
			int count = width * height;
			levelData = new byte[count];
			readBytes(dis, levelData, count);
			count = dis.readInt();
			levelTexts = new String[count];
			// After the texts come two ints, the start and exit cells; any read error leaves the
			// remaining fields unchanged.
			readStrings(dis, levelTexts, count);
			this.startCell = dis.readInt();
			this.exitCell = dis.readInt();
			dis.close();
		} catch (Exception e) {
			
		}
	}
	
	/** Прочитать массив байтов */
	private static void readBytes(DataInputStream dis, byte data[], int count) {
		// Fills data in order. A read error stops the loop without reporting it, and the remaining
		// entries keep their zero values.
		int i = 0;
		try
		{
			
			while(count > 0) {
				data[i++] = dis.readByte();
				count--;
			}
		} catch (Exception e) {
			
		}
	}
	
	/** Прочитать массив строк */
	private static void readStrings(DataInputStream dis, String data[], int count) {
		// Same as readBytes, but the entries that are never read stay null.
		int i = 0;
		try
		{
			
			while(count > 0) {
				data[i++] = dis.readUTF();
				count--;
			}
		} catch (Exception e) {
			
		}
	}
		
	private void loadTexts() {
		// "/text" must supply 61 UTF strings in order. Any failure replaces the whole table with
		// defaultTexts.
		texts = new String[61];
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/text"));
			for(int i = 0; i < 61; i++) {
				texts[i] = dis.readUTF();
			}
			dis.close();			
		} catch (Exception e) {
			texts = defaultTexts;
		}
	}
	
	public static String[] getTextRange(int startIndex, int count) {
		// Copies texts[startIndex] through texts[startIndex+count-1]. For example, start 8 with
		// count 3 puts texts[8], [9] and [10] into out[0..2].
		String out[] = new String[count];
		for(int i = startIndex; i < startIndex+count; i++) {
			out[i-startIndex] = texts[i];
		}
		return out;
	}
	
	public static String getText(int id) {
		return texts[id];
	}
	
	
	private static String defaultTexts[] = { // значения по умолчанию фраз меню
			//> Меню
			"Продолжить",
			"Новая игра",
			"Звук: Да",
			"Авторы",
			"Звук: Нет",
			"* Выбор",
			
			"# Выход",
			
			//> авторы
			"Разработка:",
			" ",
			"Pixelforge",
			" ",
			"www.gamehouse.example",
			" ",
			" ",
			"(C) 2006",
			
			"Меню",
			"Жми 5, чтобы начать!",
			"Главный разработчик:",
			"Петров Иван",
			" ",
			"Геймдизайн:",
			"Сидоров Олег",
			" ",
			"Графика:",
			"Смирнов Павел",
			" ",
			"Музыка:",
			"Орлов Максим",
			
			
			//> разные тексты
			"В 2006 году агенты ФСБ провели операцию по обнаружению и нейтрализации Юры Конкретного - известного в определенных кругах преступника, главаря крупнейшей организованной группировки России. Конкретный был помещен в сверхсовременную, оснащенную по последнему слову техники, подземную тюрьму, выбраться из которой не удавалось никому... Но нет преград для русских бандитов! Помоги ему выбраться из тюрьмы и восстановить власть",
			
			"!",
			"# Пауза",
			"* Заново",
			"ЕЩЕ НИКОМУ НЕ УДАВАЛОСЬ СБЕЖАТЬ ИЗ ЭТОЙ ТЮРЬМЫ! ПОЗДРАВЛЯЕМ!",
	};
		
	/**
	 * Both loaders share these counters, so they reflect whichever loader ran last. Progress is
	 * loadProgress out of imageCount.
	 */
	private static int imageCount = 0;
	private static int loadProgress = 0;
	
	public static final int getImageCount() {
		return imageCount;
	}
	
	public static final int getLoadProgress() {
		return loadProgress;
	}
	
	private static Image readImage(DataInputStream dis, int length) {
		// The buffer is sized to exactly one image, so the stream ends up positioned at the next
		// entry's bytes.
		byte data[] = new byte[length];
		try {
			dis.readFully(data);
		} catch (Exception e1) {

		}
		return Image.createImage(data, 0, length);
	}
	
	/**
	 * по полосе связанных спрайтов
	 */
	private Image[] loadImageStrip(String path) {
		// The strip holds an int count, then count int sizes, then each image's bytes back to
		// back. For example, sizes 500, 1 and 800 decode 500 bytes, skip 1 byte and leave that
		// slot null, then decode 800 bytes.
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
		Image res[] = null;
		try {
			int imagesCount = dis.readInt();
			int imageSizes[] = new int[imagesCount];
			imageCount = imagesCount;
			loadProgress = 0;
			for(int i = 0; i < imagesCount; i++) {
				imageSizes[i] = dis.readInt();
			}
			res = new Image[imagesCount];
			
			for(int i = 0; i < imagesCount; i++) {
				// A size of 1 marks a placeholder entry, which getImage will later report as not
				// loaded.
				if(imageSizes[i] == 1) {
					dis.skip(imageSizes[i]);
					res[i] = null;
				} else {
					res[i] = readImage(dis, imageSizes[i]);
				}
				// The counter advances and a repaint is requested after every entry, placeholders
				// included.
				loadProgress++;
				GameScreen.repaintAll();
			}
			dis.close();
		} catch (Exception e) {}
		return res;
	}
	
	private static Image[] loadImageSet(String names[], boolean displayProgress) {
		Image res[] = new Image[names.length];
		imageCount = names.length;
		loadProgress = 0;
		for(int i = 0; i < names.length; i++) {
			try {
				// A failed name leaves its slot null, but progress still advances.
				res[i] = Image.createImage(getImagePath()+names[i]);
			} catch (Exception e) {
			}
			loadProgress++;
			if(displayProgress) {
				GameScreen.repaintAll();
			}
		}
		return res;
	}
	
	public static String getImagePath() {
		// Every image path, both the strip and the menu set, is built from this one fixed folder.
		return "/img176x208/";
	}
	
	private static String menuImageNames[] = {
		"mlogo.png",
		"s_zastavka.png"
	};
	private static Image menuImages[] = null;
	
	public final void loadMenuImages() {
		// Loads only once. releaseMenuImages resets the field so that the next call reloads.
		if(menuImages == null) {
			menuImages = loadImageSet(menuImageNames, false);
		}
	}
	
	public final void releaseMenuImages() {
		if(menuImages != null) {
			// Entries are nulled inside the array itself, so any caller still holding this array
			// sees nulls too.
			clearImages(menuImages);
		}
		menuImages = null;
	}
	
	public static Image getMenuImage(int index) {
		// Throws while menu images are not loaded. Valid indices follow menuImageNames, which are
		// 0 and 1.
		return menuImages[index];
	}
	
	private static void clearImages(Image images[]) {
		for(int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}
	
	private GameResources() {
		loadTexts();
	}


	public final void loadResources() {
		if(images == null) {
			images = loadImageStrip(getImagePath()+"res");
		}
	}
	
	public final void releaseImages() {
		if(images != null) {
			clearImages(images);
		}
		images = null;
	}
	
	/** загруженный уровень */
	private int loadedLevel = -1;
	
	/**
	 * The getters return this array itself, not a copy, and it is replaced each time a level
	 * loads.
	 */
	private byte levelData[];
	
	private String levelTexts[];
	
	/** размеры уровня */
	public int width, height;
	
	/** Клетки начала и выхода (индексы в сетке уровня) */
	public int startCell, exitCell;
	
	/**
	 * The field is static but is filled only by the instance constructor, through loadTexts.
	 */
	private static String texts[] = null;
	
	//****************************
	//> Звуки

	private static Sound currentSound = null;
	
	public final void playSound(int soundIndex) {
		try {
			// Stopping first means a new effect cuts off whatever was playing, including looping
			// music started by playMusic.
			if(currentSound != null) {
				currentSound.stop();
				currentSound = null;
			}
			currentSound = new Sound(soundData[soundIndex], 1);
			// play(1) plays the effect once, unlike the looping play(0) used for music.
			if(currentSound != null) currentSound.play(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stopSound() {
		try {
			if(currentSound != null) {
				currentSound.stop();
				currentSound = null;
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Начать воспроизведение музыки
	 */
	public final void playMusic() {
			try {
				// play(0) loops the music; the previous currentSound is stopped first.
				stopSound();
				currentSound =  new Sound(musicData, 1);
				currentSound.play(0);
			} catch (Exception e) {
				
			}
	}

}
