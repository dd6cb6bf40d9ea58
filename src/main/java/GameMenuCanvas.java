/*
 * Runs the racing game's menu screen as a full-screen canvas. It holds every menu string, the
 * career tables, the player's progress and a small M3G scene, redraws itself from a background
 * thread, and finally hands the chosen race to the application object. The constructor loads the
 * language, images and record-store data, then calls loadModels, which builds the 3D scene and
 * starts the thread whose run loop calls repaint until running turns false. keyPressed moves the
 * cursor fields and switches menuState, and paint draws whichever screen menuState names from
 * those same fields. Progress and the vibration setting persist in two RMS stores through
 * saveProgress, loadProgress, saveSettings and loadSettings.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

/**
 * <p>
 * Экран меню игры.
 * </p>
 */
public final class GameMenuCanvas extends Canvas implements Runnable {

	// ширина и высота экрана

	private int canvasWidth;
	/**
	 * The constructor sets both sizes to 240 by 320 instead of reading them from the canvas. paint
	 * builds every layout coordinate from these two values, and it also passes the same 240 by 320
	 * to each 3D viewport.
	 */
	private int canvasHeight;

	// текущий выбранный пункт меню
	private int selectedItem = 0;

	/**
	 * объект 3D API
	 */
	private Graphics3D renderer3D = Graphics3D.getInstance();

	// изображения, из которых рисуются пункты меню и фон
	Image backgroundImage = null;
	Image arrowImage = null;
	/**
	 * paint's width arithmetic treats the left and right caps together as 80 pixels and adds the
	 * centre piece in 10-pixel steps. The real width of itemLeftImage is read only in the branch
	 * for narrow menus.
	 */
	Image itemLeftImage = null;
	Image itemCenterImage = null;
	Image itemRightImage = null;
	// изображения шрифтов различного цвета и размера
	Image fontImage = null;
	/**
	 * When setLanguage is called with -1, this field is loaded from the uz_font sheet. paint draws
	 * every language name after the first with it.
	 */
	Image fontWhiteImage = null;
	Image smallFontImage = null;
	Image smallFontWhiteImage = null;
	/**
	 * paint uses the grey small font for a league that is still locked (unlocked level -1) and for
	 * competitions past the unlocked level.
	 */
	Image smallFontGreyImage = null;

	// плашка заголовка экрана
	Image captionImage = null;

	// пиктограммы разделов меню

	Image helpPictoImage = null;
	/**
	 * paint draws each pictogram right-aligned to the right edge of the caption plate, on the same
	 * top line as the caption text.
	 */
	Image settingsPictoImage = null;
	Image fastGamePictoImage = null;
	Image careerPictoImage = null;
	Image carPictoImage = null;
	Image diaryPictoImage = null;
	Image competitionsPictoImage = null;
	Image sparePartsPictoImage = null;
	Image garagePictoImage = null;

	// иконки цены, кошелька, деталей и восклицательного знака

	Image bugzImage = null;
	/**
	 * paint draws bugzImage beside a price and koshelImage beside the player's money. The spare
	 * parts screen picks oldDetailImage or newDetailImage by ownership, and warningImage is the
	 * "!" mark on the career menu.
	 */
	Image koshelImage = null;
	Image newDetailImage = null;
	Image oldDetailImage = null;
	Image warningImage = null;

	// текстуры трасс
	Texture2D[] trackTextures = null;
	// галочка, означающая, что соревнование пройдено
	Image markImage = null;

	// показывать ли знак "!" у пунктов дневника и запчастей в меню карьеры
	private boolean showDiaryMark = false;
	/**
	 * updateMenuState sets this flag only once the second league-0 race is done and the first part
	 * is not yet owned. Choosing the spare parts item on the career menu clears it.
	 */
	private boolean showPartsMark = false;

	// алфавиты, по которым ищутся символы в изображениях шрифтов
	private String alphabetRu = "абвгдеёжзийклмнопрстуфхцчшщьъыэюя.!,:;?-0123456789()/'";
	/**
	 * drawText looks characters up only in alphabetRu. To draw the non-Russian language names,
	 * paint briefly swaps this string into alphabetRu and then puts the old value back.
	 */
	private String alphabetLatin = "abcdefghijklmnopqrstuvwxyz'aaaaaaa.!,:;?-0123456789()/";

	/**
	 * FIRE on this list passes selectedItem straight to setLanguage as the language code. The
	 * order must therefore stay 0 Russian, 1 Uzbek, and anything else English.
	 */
	String[] languageNames = { "Русский", "O'zbekcha", "English" };
	/**
	 * The FIRE handler switches on selectedItem in this order: career, quick race, settings, help,
	 * about, exit. setLanguage replaces the elements in place, so comparing currentMenu to this
	 * array by reference still works after a language change.
	 */
	String[] mainMenuItems = { "карьера", "быстрая гонка", "настройки",
			"помощь", "об игре", "выход" };
	/**
	 * careerIndex 0..4 leads to menuState 9 (competitions), 6 (diary), 8 (garage), 7 (spare parts)
	 * and 5 (car dealer). paint also uses elements 0, 2 and 3 as screen captions, and the two "!"
	 * marks sit at the y of rows 1 and 3.
	 */
	String[] careerMenuItems = { "соревнования", "дневник", "мои машины",
			" запчасти", "автосалон" };
	/**
	 * Each row index here also selects the matching row of settingsVariants and the matching slot
	 * of settingsValues.
	 */
	String[] settingsMenuItems = { "вибро", "история" };

	/**
	 * A car's position in this array is its id everywhere else in the class. It selects car_i.m3g,
	 * car_i.png, carMeshes, carImages, carStats and carPrices. ownedCars holds copies of these
	 * names, and code compares the two case-insensitively.
	 */
	private String[] carNames = { "мотя", "нексус", "лас вентос", };
	/**
	 * The garage and car dealer draw carStatNames[i] beside a bar built from column i of the
	 * selected car's carStats row.
	 */
	String[] carStatNames = { "скорость", "ускорение", "управляемость" };

	/**
	 * This array also serves as option row 0 of the quick race. The chosen index goes straight to
	 * startGame as the race type.
	 */
	String[] raceTypeNames = { "простая", "нокаут", "мэд спид рэйсинг" };
	/**
	 * Entries of the raceType table index this array to label the current competition on screen 9.
	 * The values in that table run from 0 to 4.
	 */
	String[] careerRaceTypeNames = { "простая", "нокаут", "мэд спид рэйсинг",
			"простой чемпионат", "нокаут чемпионат", "мэд спид чемпионат", };

	/**
	 * Index 0 is the settings caption, 1 quick race, 2 career, 3 car dealer, 4 diary. The garage,
	 * spare parts and competitions screens take their captions from careerMenuItems instead.
	 */
	String[] captionNames = { "настройки", "быстрая гонка", "карьера",
			"автосалон", "дневник" };
	/**
	 * The constructor creates one track texture per entry from track_i.png. raceTrackIds values
	 * index both this array and trackTextures.
	 */
	String[] trackNames = { "ташкент", "пустыня", "горы", "самарканд",
			"пром-город", "бухара" };
	/**
	 * Only these two tracks are offered in a quick race. The chosen option index goes to startGame
	 * directly as the track id, so it lines up with the first two trackNames.
	 */
	private String[] trackNamesShort = { "ташкент", "пустыня" };

	// цены на машины
	int[] carPrices = { 6000, 11000, 16000 };
	// варианты значений настроек
	String[][] settingsVariants = { { "выкл", "вкл" },
			{ "стереть", "оставить" } };
	// индекс выбранного в настройках параметра
	private int settingsIndex = 0;
	// значения параметров настроек
	int[] settingsValues = { 0, 1 };
	// названия купленных машин
	private String[] ownedCars = { "мотя" };
	// и их цвета
	private int[] ownedCarColors = { 0 };
	// индекс выбранной машины
	private int ownedCarIndex = 0;
	// пункты меню быстрой гонки

	String[] fastGameMenuItems = { "тип гонки", " трасса", "круги",
			"автомобиль", "класс соперников", "количество соперников",
			"траффик" };
	/**
	 * Each row holds the choices for one fastGameMenuItems entry, and most rows are references to
	 * other arrays. Rows 3 and 4 must be re-pointed at ownedCars after that array is replaced;
	 * setLanguage and the quick-race menu entry both do this. run passes the indices of rows 2 and
	 * 5 plus one as the lap and opponent counts.
	 */
	private String[][] fastGameOptions = { raceTypeNames, trackNamesShort,
			{ "1", "2", "3", "4" }, ownedCars, ownedCars, { "1", "2", "3" },
			{ "нет", "еле-еле", "средненько", "час пик" } };
	/**
	 * fastGameIndex is the highlighted row. fastGameOptionIndices[i] is the choice made in row i,
	 * and LEFT and RIGHT wrap it within that row.
	 */
	private int fastGameIndex = 0;
	private int[] fastGameOptionIndices = { 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * setLanguage writes fixed element positions into helpTexts. The rows therefore must keep at
	 * least 15, 18 and 25 lines, which are the lengths given here.
	 */
	String[] helpTopics = { "типы гонок", "фишки", "стратегии" };
	/**
	 * The number of lines in a row decides whether the help screen draws the topic whole or
	 * scrolls it.
	 */
	String[][] helpTexts = {
			{ "в игре представлено три типа", "гонок: простая, нокаут и",
					"мэд спид рэйсинг!", "",
					"простая гонка - цель прийти", "первым к финишу на самом ",
					"последнем круге.", "", "нокаут - последний, кто проезжает",
					"финишную линию в каждом круге", "выбывает.", "",
					"мэд спид рэйсинг - за выделенное",
					"количество кругов набрать скорость", "большую, чем противник." },
			{ "на дорогах встречаются различные",
					"типы фишек... эси фишки нужны", "для того чтобы сделать геймплей",
					"более захватывающим", "", "1 - фишка-скорость.",
					"активация этой фишки позволяет ", "на опредленное время ускориться.",
					"", "2 - фишка-фантом.",
					"ее активация делает на определенное",
					"время машину прозрачной, не вступаю-", "щей в коллизии с автотранспортом.",
					 "", "3 - фишка-западлянка.", "если ее активировать вблизи ",
					"противника, он станет маленьким ", "и медленным.", },
			{ "стратегии использования фишек.", "",
					"фишка-ускорение позволяет быстро",
					"набрать скорость и обогнать", "противника или оторваться от него,",
					"но при этом теряется управляемость,",
					"поэтому следует внимательно выбирать", "момент активации...", "",
					"фишка-западлянка в наличии - это", "хороший инструмент для торможения",
					"противника, но если он далеко", "впереди, то с ней еге не ",
					"догнать, ведь в один момент времени",
					"можно нести только одну фишку!", "",
					"фишка-фантом - это хорошо, но нужно",
					"внимательно следить за временем,", "потому что она может закончить",
					"действие в самый неожиданный", "момент...", "",
					"когда у игрока активирована фишка-",
					"фантом, на него не действуют фишки-",
					"западлянки противников." } };

	// прокрутка текста помощи и индекс выбранной темы
	private int helpScroll = 0;
	/**
	 * helpScroll is the first visible line of the current topic. Changing topics with LEFT or
	 * RIGHT resets it to 0.
	 */
	private int helpTopicIndex = 0;

	// индекс машины в автосалоне
	private int carSelectIndex = 0;

	/**
	 * There is one row per car id. run reads column 0 as acceleration, column 1 as maximum speed
	 * and column 2 as control. The screens truncate each value to int and draw 4 pixels per unit,
	 * so 1.5 becomes a 4-pixel bar.
	 */
	private float[][] carStats = { { 1, 6, 1 }, { 2, 7, 1.2f },
			{ 3, 8, 1.5f } };

	// запчасти

	String[] sparePartNames = { "турбо", "скорость", "управление", "турбо",
			"скорость", "турбо", "скорость" };
	/**
	 * setLanguage overwrites these rows element by element, so their lengths (5, 5, 4, 4, 5, 4, 6)
	 * must stay. run and the garage tie parts 0–1 to car 0, parts 2–4 to car 1 and parts 5–6 to
	 * car 2.
	 */
	String[][] sparePartTexts = {
			{ "турбо система для малолитражек", "'смол берд'.",
					"признана лучшей среди представи-", "телей систем с нетрадиционной",
					"механикой." },
			{ "коробка предач 'гуан-доу-вжик',",
					"что в переводе с оригинального -",
					"'голубой гепард'. существенно ",
					"улучшает скоростные характеристики",
					"машины." },
			{ "система улучшенного управления",
					"'мэджик тёрн' навсегда изменит",
					"ваши представления об ", "управляемости." },
			{ "турбо система 'турбокар 30'",
					"прямо в соответствии с названием",
					"увеличивает ускоряемость на 30",
					"процентов." },
			{ "система увеличения скорости",
					"'ультимэйт рэйсер'.",
					"без нее не выживешь на полу-",
					"профессиональной арене.",
					"так что бери пока есть ;-)" },
			{ "турбо система 'буллет'",
					"делает свое дело на все сто!",
					"с этой системой ты достигнешь",
					"максимального эффекта!" },
			{ "система увеличения скорости",
					"'крэйзи дятел'",
					"сделает вашу машину нереально",
					"быстрой! после установки люди",
					"часто будут заглаза упоминать",
					"ее название...  ;-)" } };
	// цены на запчасти
	int[] sparePartPrices = { 300, 400, 1000, 1500, 2000, 3000, 4000 };
	// куплена ли конкретная запчасть
	private boolean[] sparePartsOwned = { false, false, false, false, false,
			false, false };
	// номер выбранной запчасти
	private int sparePartIndex = 0;
	// максимальный индекс доступной запчасти (-1 - запчастей нет)
	private int sparePartMaxIndex = -1;
	// смещение текста описания запчасти
	private int sparePartTextScroll = 0;

	// тексты дневника
	String[][] diaryTexts = { { "...дедушка залег в больничку",
			"подлечиться.. что ж отличная", "возможность проявить себя, тем более,",
			"что кроме деда никто на его", "машине не ездит.. ;-)" },
			{ "...наконец то я осознал", "свое предназначение!!!!",
					"автогонки - это моё...",
					"я всегда это подозревал, но только",
					"случай помог мне понять это ", "наверняка...", "",
					"дед, ай лов ё радикулит!" },
			{ "...ураааа!! нокаут - это круто!",
					"основная проблема дедовской",
					"колымаги в том, что она медленно",
					"разгоняется! я тут краем уха слышал",
					"что на рынке можно приобрести",
					"чудо-девайс. необходимо проверить...",
					"aaa", "bbb", "ccc", "ddd" },
			{ "...совсем другое дело! теперь у",
					"меня форд .ать его мустанг! только",
					"по ходу на таких скоростях мне",
					"далеко не уехать. надо сгонять на ",
					"рынок да поглядеть есть ли чего..." },
			{ "..дедушка возвращается из профи-",
					"лактория. нужно ставить машину",
					"обратно в гараж... что ж пора",
					"осваивать новые горизонты!!!",
					"буду участвовать в чемпионате и",
					"будь что будет..." },
			{ "..ура-а-а-а-а!!!!! я выиграл!!!",
					"теперь отдам машину деду, а себе",
					"куплю новую! " },
			{ "..позвонила мама.. сказала,",
					"что вчера дедушка, решил немного",
					"потаксовать, но, когда он выехал",
					"из гаража, что-то случилось!! он",
					"не говорит что.. теперь дедушка",
					"заикается. мама так же сказала, ",
					"что дедушку опять отправили в ",
					"профилакторий... мда.... как я ",
					"мог забыть снять навороты??",
					"",
					"кстати, нужно заехать на рынок и ",
					"посмотреть - не появились ли новые..." },
			{ "недостаточная поворачиваемость",
					"– это когда ты видишь дерево, ",
					"в которое ты врезаешься, а ",
					"избыточная – когда ты его только",
					"слышишь и чувствуешь." },
			{ "как сказал один великий гонщик:",
					"'при ускорении слёзы восхищения",
					"должны стекать по щекам ", "горизонтально в направлении ушей'." },
			{ "...осталось пройти еще одно",
					"испытание и я смогу перейти в",
					"высшую лигу!!!",
					"может для начала потренероваться???" },
			{ "такими темпами скоро я стану ",
					"номером один! ну что ж... в средней",
					"лиге я всем показал, чего стою!",
					"нужно двигаться дальше!",
					"осталось только прикупить подходящую",
					"машину" },
			{ "мне предстоит нокаут среди",
					"крутых парней!! наверное все",
					"думают, что предстоит захватывающая",
					"гонка, но моя цель сделать ее",
					"максимально скучной!! ;-)" },
			{ "как говорил айртон сенна: 'машина",
					"должна быть частью тебя, твоей",
					"плотью, а ты - её составной частью.",
					"только так можно стать ",
					"единственным в своем роде.'", "",
					"предстоит серьезная гонка.. надеюсь,",
					"что я готов! кстати, нужно усилить",
					"новую машину..." },
			{ "ну что ж предстоит последняя тяжелая",
					"работенка перед финальным боем!!! ",
					"думаю, что все пройдет гладко, но",
					"на всякий случай, думаю, нужно ",
					"ускориться..." },
			{ "я в шаге от вершины.. необходимо",
					"собрать весь опыт и сделать",
					"этот последний шаг к полной победе",
					"в этой битве за первенство!" },
			{ "о да! я - чемпион!",
					"я очень рад! этой победой",
					"я еще раз подтвердил, что ",
					"заниматься нужно любимым делом, а",
					"деньги и прочие ресурсы придут ",
					"к тебе, как награда за искренность ",
					"и уважение к себе..." } };

	// выбранная страница дневника
	private int diaryPage = 0;
	// смещение текста при прокрутке
	private int diaryScroll = 0;
	// количество открытых страниц дневника
	private int diaryPageCount = 15;

	// названия лиг
	String[] ligaNames = { "лига колымаг", "средняя лига", "серьезная лига" };
	// названия соревнований
	String[][] ligaCompetitions = {
			{ "начало", "первый нокаут", "турбо энерджы", "слезы эстонца",
					"прорыв" },
			{ "бешенная скорость", "освоение", "экстра лошади",
					"опытный гонщик", "на вершину" },
			{ "тренировка с дымком", "первый среди равных",
					"запах скорости", "последний штрих", "финал" } };

	// количество кругов в каждом соревновании
	private int[][] raceLaps = { { 2, 1, 3, 1, 2 }, { 2, 3, 3, 2, 3 },
			{ 3, 3, 2, 3, 4 } };
	// количество соперников
	private int[][] raceOpponents = { { 1, 2, 3, 3, 3 }, { 1, 2, 3, 1, 3 },
			{ 2, 3, 1, 3, 1 } };
	// ускорение соперников
	private float[][] raceAcceleration = { { 0.5f, 0.5f, 1, 1, 1 },
			{ 1.5f, 1.5f, 1.5f, 2, 2 }, { 2, 2, 3, 3, 4 } };
	// максимальная скорость
	private float[][] raceMaxSpeed = {
			{ 5.5f, 5.5f, 5.5f, 6, 6 },
			{ 7, 6.5f, 6.5f, 7.5f, 7 },
			{ 7.5f, 7.5f, 8, 8.5f, 8.5f } };
	// уровень трафика
	private int[][] raceTrafficLevel = { { 1, 1, 1, 1, 1 },
			{ 1, 2, 2, 2, 2 }, { 3, 3, 3, 3, 3 }, };
	// пройдена ли конкретная гонка
	boolean[][] raceCompleted = { { false, false, false, false, false },
			{ false, false, false, false, false },
			{ false, false, false, false, false }, };
	// тип гонки (индекс в careerRaceTypeNames)
	private int[][] raceType = { { 0, 1, 0, 1, 3 }, { 2, 0, 0, 2, 4 },
			{ 0, 1, 2, 3, 0 } };
	/**
	 * run hands the selected league's row to startGame unchanged as the second-to-last argument of
	 * a career race. A quick race passes null in that position.
	 */
	private int[][] raceCarIndices = { { 1, 2, 0 }, { 3, 1, 2 }, { 5, 3, 4 } };
	// ставка за участие
	private int[][] raceEntryCost = { { 100, 200, 500, 1000, 2500 },
			{ 1000, 1000, 1500, 2000, 4000 },
			{ 2000, 2000, 3000, 3500, 10000 } };
	// выигрыш
	int[][] raceWinnings = { { 300, 800, 2500, 5000, 10000 },
			{ 3000, 3000, 6000, 4000, 16000 },
			{ 6000, 8000, 6000, 14000, 20000 } };
	// машина, нужная для участия
	private int[][] raceCarIds = { { 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 1 },
			{ 2, 2, 2, 2, 2 }, };
	// трасса соревнования
	private int[][] raceTrackIds = { { 0, 0, 1, 2, 1 },
			{ 3, 2, 4, 1, 3 },
			{ 4, 3, 5, 5, 1 }, };
	// индекс выбранной лиги
	private int raceSelectIndex = 0;
	// индекс выбранного соревнования в каждой лиге
	private int[] raceLevelIndex = { 0, 0, 0 };
	// последнее открытое соревнование в каждой лиге (-1 - лига закрыта)
	private int[] raceUnlockedLevel = { 0, -1, -1 };

	// надписи
	private String backLabel = "назад";
	/**
	 * setLanguage replaces all of these labels. paint draws backLabel and saveLabel at the bottom
	 * left, beside the -6 key that goes back. The play, buy and race labels go at the bottom
	 * right, beside the -7 key that acts.
	 */
	private String saveLabel = "сохранить";
	private String playLabel = "играть";
	private String buyLabel = "купить";
	private String pageLabel = "стр. ";
	private String partLabel = "деталь";
	private String noSparePartsText1 = "нет доступных";
	private String noSparePartsText2 = "деталей";
	private String raceTypeLabel = "тип гонки:";
	private String accountLabel = "счет:";
	private String stakeLabel = "ставка:";
	private String winningsLabel = "выигрыш:";
	private String raceLabel = "гонка";

	// текущее меню
	String[] currentMenu = null;

	private int unusedCounter = 0;

	// индекс выбранного пункта в меню карьеры
	private int careerIndex = 0;

	// изображение фона для 3D сцены
	Image2D backgroundImage2D = null;
	// и трасса
	Mesh trackMesh = null;

	// количество денег игрока
	int money = 500;

	// ширина (в соответствии со шрифтом) самой широкой надписи в текущем меню
	private int maxTextWidth = 0;

	// ссылка на основное приложение
	private Uzracer_3D gameApp = null;

	// текстуры машин
	Image[] carImages = null;

	// номер текущего режима меню
	// 0 - главное меню
	// 1 - помощь
	// 2 - настройки
	// 3 - быстрая гонка
	// 4 - карьера
	// 5 - автосалон
	// 6 - дневник
	// 7 - запчасти
	// 8 - гараж
	// 9 - соревнования
	// 12 - "Об игре"
	int menuState = 0;

	// границы текста помощи и запчастей по вертикали
	// помощь
	private int helpAreaTop = 60;
	/**
	 * The help screen and the diary both use this 60..220 band, a visible height of 160 pixels.
	 * The DOWN key and paint compare line counts against that height.
	 */
	private int helpAreaBottom = 220;
	// запчасти
	private int sparePartsAreaTop = 115;
	/**
	 * This band is 105 pixels high. The spare parts text has no scroll offset in paint, so only
	 * the lines that fit are drawn.
	 */
	private int sparePartsAreaBottom = 220;

	// цвета для покраски машины игрока
	private int[] carColors = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00,
			0xff336699, 0xffffffff, 0xff555555, 0xff999999 };

	// фон меню
	Background background = new Background();

	// меши машин
	Mesh[] carMeshes = null;
	// камера для рисования сцены
	private Camera camera = new Camera();
	// false - меню закрыто, запускается гонка
	private boolean running = true;

	// 3D сцена меню
	World world = new World();

	// имена хранилищ RMS
	private String progressStoreName = "race_game";
	/**
	 * The settings store holds one record: a single byte that carries the vibration setting.
	 */
	private String settingsStoreName = "race_settings";
	// текущий язык игры
	private int languageCode = 0;
	// значение первой настройки (вибро)
	private boolean vibrationEnabled = false;

	/**
	 * <p>
	 * Обновляет доступные разделы в зависимости от пройденных гонок.
	 * </p>
	 */
	public final void updateMenuState() {
		// The three checks run in order, so a later completed race overrides what an earlier one
		// set. With both of the first two races done, the result is 3 diary pages, one spare part
		// and level 2 unlocked. Only the first two competitions of league 0 are inspected here.
		if (!raceCompleted[0][0]) {
			showDiaryMark = true;
			showPartsMark = false;
			// открыта одна страница дневника
			diaryPageCount = 1;
			// нет запчастей
			sparePartMaxIndex = -1;
			// The selected level returns to 0 only while the first race is not done. Otherwise the
			// player's current choice in league 0 is kept.
			raceLevelIndex[0] = 0;
			// в первой лиге открыто первое соревнование
			raceUnlockedLevel[0] = 0;
			// остальные лиги закрыты
			raceUnlockedLevel[1] = -1;
			raceUnlockedLevel[2] = -1;
		}
		// When only the first race is done, showPartsMark is left at whatever value it had before.
		if (raceCompleted[0][0]) {
			showDiaryMark = true;
			diaryPageCount = 2;
			sparePartMaxIndex = -1;
			// открывается второе соревнование первой лиги
			raceUnlockedLevel[0] = 1;
		}
		if (raceCompleted[0][1]) {
			showDiaryMark = true;
			// The parts mark stays on only while the first part is unowned. After it is bought,
			// the next call clears the mark.
			showPartsMark = !sparePartsOwned[0];
			diaryPageCount = 3;
			// доступна первая запчасть
			sparePartMaxIndex = 0;
			// открывается третье соревнование первой лиги
			raceUnlockedLevel[0] = 2;
		}
	}

	/**
	 * <p>
	 * Загружает объекты сцены, модели и текстуры, затем запускает поток
	 * перерисовки.
	 * </p>
	 */
	private void loadModels() {
		// All scene building shares one try, so an exception at any step skips every later step.
		// The repaint thread below is started whether or not loading succeeded.
		try {
			final String CAR_PATH = "/res/car_";
			final String SUFFIX = ".m3g";
			Object[] objects = null;
			// World из разбираемого m3g файла
			World world = null;

			carMeshes = new Mesh[carNames.length];

			for (int i = 0; i < carMeshes.length; i++) {
				// The file name is built from the loop index, so i = 0 loads /res/car_0.m3g. One
				// mesh is loaded per entry of carNames.
				objects = Loader.load(CAR_PATH + Integer.toString(i) + SUFFIX);
				// The cast expects the first root object of each file to be a World.
				world = (World) objects[0];
				// меш машины - второй потомок, если его нет - первый
				try {
					// getChild(1) throws for a world that has only one child, and the catch then
					// falls back to child 0.
					carMeshes[i] = (Mesh) world.getChild(1);
				} catch (Exception ex) {
					carMeshes[i] = (Mesh) world.getChild(0);
				}
				// отсоединяем меш, чтобы добавить его в сцену меню
				world.removeChild(carMeshes[i]);
			}

			// трасса
			objects = Loader.load("/res/menu/track.m3g");
			// The track comes from its own file; its mesh is detached in the same way the car
			// meshes are.
			world = (World) objects[0];
			trackMesh = (Mesh) world.getChild(0);
			world.removeChild(trackMesh);
			// прозрачность для трассы
			CompositingMode cm = new CompositingMode();
			cm.setBlending(CompositingMode.ALPHA);
			cm.setColorWriteEnable(true);
			cm.setAlphaWriteEnable(true);
			cm.setDepthTestEnable(true);

			// FUNC_REPLACE makes the texture colour replace the lit surface colour. paint sets
			// this again every time it swaps in another track texture.
			trackMesh.getAppearance(0).getTexture(0)
					.setBlending(Texture2D.FUNC_REPLACE);
			trackMesh.getAppearance(0).setCompositingMode(cm);

			// The track is turned 90 degrees about X and moved aside. paint later overwrites its
			// position with setTranslation but keeps adding to its rotation.
			trackMesh.setOrientation(90, 1, 0, 0);
			trackMesh.translate(5, 0, 8);

			// The camera gets the same 90-degree turn about X, so the track and the cars are
			// viewed in the turned frame.
			camera.setOrientation(90, 1, 0, 0);

			// фон сцены
			backgroundImage2D = new Image2D(Image2D.RGB,
					Image.createImage("/res/menu/back_fon.png"));

			// The 3D background reuses back_fon.png, the same image paint draws behind the 2D
			// screens.
			background.setImage(backgroundImage2D);

			this.world.setBackground(background);

			// Every car mesh is added to the scene. paint then enables rendering for just the
			// selected car with setRenderingEnable.
			for (int i = 0; i < carMeshes.length; i++) {
				this.world.addChild(carMeshes[i]);
				carMeshes[i].getAppearance(0).getPolygonMode()
						.setPerspectiveCorrectionEnable(true);
				carMeshes[i].setScale(1.5f, 1.5f, 1.5f);
			}
			// The camera is pulled back 20 units along Y and raised 3 along Z. It must be in the
			// world before setActiveCamera.
			camera.translate(0, -20, 3);
			this.world.addChild(camera);

			trackMesh.setScale(2, 2, 2);

			// World.render draws through the active camera, so this must be set before paint
			// renders the world.
			this.world.setActiveCamera(camera);

			this.world.addChild(trackMesh);
			// перспектива: 80 градусов, соотношение сторон 0.75
			camera.setPerspective(80, 0.75f, 0.5f, 200);
		} catch (Exception ex) {
		}
		// запускаем поток перерисовки
		Thread t;
		// loadModels is the constructor's last step, so the thread starts only after the language,
		// progress and settings have been loaded.
		t = new Thread(this);
		t.start();
	}

	/**
	 * Цикл перерисовки меню. После выхода из меню запускает выбранную гонку.
	 */
	public final void run() {
		// The loop calls repaint about every 10 ms. keyPressed ends it by setting running to false
		// when a quick or career race is launched.
		System.gc();

		while (true) {
			if (!running) {
				break;
			}
			repaint();
			try {
				Thread.sleep(10);
			} catch (Exception ex) {
			}
		}

		// After the loop exits, menuState tells which launch was chosen: 3 means a quick race, 9 a
		// career race. Laps and opponents are the chosen indices plus one, so option "3" at index
		// 2 gives 3 laps.
		if (menuState == 3) {
			// Rows 3 and 4 list owned cars; the race takes the chosen cars' indices in carNames.
			int carId = indexOfCar(ownedCars[fastGameOptionIndices[3]], carNames);
			// стартуем быструю гонку
			gameApp.startGame(20, fastGameOptionIndices[0],
					fastGameOptionIndices[2] + 1, fastGameOptionIndices[5] + 1,
					carStats[carId][0],
					carStats[carId][1],
					fastGameOptionIndices[6],
					carColors[ownedCarColors[fastGameOptionIndices[3]]], true, 0, 0,
					carStats[carId][1],
					carStats[carId][0],
					carStats[carId][2],
					// машина
					carId,
					// класс соперников
					indexOfCar(ownedCars[fastGameOptionIndices[4]], carNames),
					// трасса
					fastGameOptionIndices[1], null,
					vibrationEnabled);
		}

		// стартуем гонку карьеры
		if (menuState == 9) {
			// характеристики машины с учетом купленных запчастей
			float maxSpeed = carStats[raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]][1];
			// All three stats come from the carStats row of the competition's required car,
			// raceCarIds[league][level]. The colour argument below looks that car up in ownedCars.
			// keyPressed launches only after finding the car there; otherwise indexOfCar would
			// return -1.
			float acceleration = carStats[raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]][0];
			float control = carStats[raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]][2];

			// Bonuses depend on which car is used. For car 0, owning part 0 raises acceleration
			// from 1 to 2, and owning part 1 raises maximum speed from 6 to 6.5.
			if (carNames[raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]]
					.equalsIgnoreCase(carNames[0])) {
				if (sparePartsOwned[0])
					acceleration = acceleration + 1;
				if (sparePartsOwned[1])
					maxSpeed = maxSpeed + 0.5f;
			}

			// Car 1 takes bonuses from parts 2 (control +0.5), 3 (acceleration +1) and 4 (maximum
			// speed +0.5).
			if (carNames[raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]]
					.equalsIgnoreCase(carNames[1])) {
				if (sparePartsOwned[2])
					control = control + 0.5f;
				if (sparePartsOwned[3])
					acceleration = acceleration + 1;
				if (sparePartsOwned[4])
					maxSpeed = maxSpeed + 0.5f;
			}

			// Car 2 takes bonuses from parts 5 (acceleration +1) and 6 (maximum speed +0.5).
			if (carNames[raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]]
					.equalsIgnoreCase(carNames[2])) {
				if (sparePartsOwned[5])
					acceleration = acceleration + 1;
				if (sparePartsOwned[6])
					maxSpeed = maxSpeed + 0.5f;
			}
			// стартуем
			gameApp

					.startGame(20,

					raceType[raceSelectIndex][raceLevelIndex[raceSelectIndex]],
							raceLaps[raceSelectIndex][raceLevelIndex[raceSelectIndex]],
							raceOpponents[raceSelectIndex][raceLevelIndex[raceSelectIndex]],
							raceAcceleration[raceSelectIndex][raceLevelIndex[raceSelectIndex]],
							raceMaxSpeed[raceSelectIndex][raceLevelIndex[raceSelectIndex]],
							raceTrafficLevel[raceSelectIndex][raceLevelIndex[raceSelectIndex]],
							carColors[ownedCarColors[indexOfCar(carNames[raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]], ownedCars)]],
							false,
							raceSelectIndex,
							raceLevelIndex[raceSelectIndex],
							maxSpeed,
							acceleration,
							control,
							raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]],
							raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]],
							// трасса
							raceTrackIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]],
							raceCarIndices[raceSelectIndex],
							vibrationEnabled);

		}

	}

	/**
	 * <p>
	 * Измеряет ширину самой широкой надписи текущего меню в пикселях
	 * основного шрифта.
	 * 
	 * @return ширина в пикселях
	 * 
	 */
	private int measureMaxTextWidth() {
		// ширина одной буквы основного шрифта (33 символа в изображении)
		int symbolsOnBottomLine = fontImage.getWidth() / 33;
		// Every item counts the same width per character, so width is length times glyph cell. For
		// example, 12 characters in 10-pixel cells gives 120. With an empty menu the starting
		// -99999 is returned.
		int maxWidth = -99999;

		for (int i = 0; i < currentMenu.length; i++) {
			if (currentMenu[i].length() * symbolsOnBottomLine > maxWidth) {
				maxWidth = currentMenu[i].length() * symbolsOnBottomLine;
			}
		}
		return maxWidth;
	}

	/**
	 * <p>
	 * Рисует заданный текст растровым шрифтом.
	 * </p>
	 * 
	 * @param text
	 *            текст, который нужно нарисовать.
	 * @param image
	 *            изображение шрифта
	 * @param symbolCount
	 *            количество символов в изображении шрифта
	 * @param x
	 *            координата вывода строки по оси X
	 * @param y
	 *            координата вывода строки по оси Y
	 * @param anchor
	 *            вертикальная привязка: TOP, VCENTER или BOTTOM
	 * @param alignment
	 *            горизонтальная привязка: LEFT, HCENTER или RIGHT
	 * @param g
	 *            графический буфер
	 */
	private void drawText(String text, Image image, int symbolCount, int x, int y,
			int anchor, int alignment, Graphics g) {
		// ширина буквы
		int letterWidth = image.getWidth() / symbolCount;
		// высота буквы
		int letterHeight = image.getHeight();
		// Cell width is the image width divided by symbolCount, so it must equal the number of glyph
		// cells in that image: 33 for the large fonts here and 54 for the small ones. An alignment
		// or anchor outside the listed constants leaves that offset at 0.
		int xLoc = 0;
		int yLoc = 0;

		switch (alignment) {
		case Graphics.HCENTER:
			// HCENTER shifts the start left by half the string's width. Ten characters with
			// 8-pixel cells centred on x = 120 start at 80.
			xLoc = x - text.length() * letterWidth / 2;
			break;
		case Graphics.LEFT:
			xLoc = x;
			break;
		case Graphics.RIGHT:
			xLoc = x - text.length() * letterWidth;
			break;
		default:
			break;
		}

		switch (anchor) {
		case Graphics.VCENTER:
			// VCENTER raises the text by half the glyph height, and BOTTOM by the full height.
			yLoc = y - letterHeight / 2;
			break;
		case Graphics.TOP:
			yLoc = y;
			break;
		case Graphics.BOTTOM:
			yLoc = y - letterHeight;
			break;
		default:
			break;
		}

		int index = 0;
		for (int i = 0; i < text.length(); i++) {
			// номер символа в изображении шрифта
			index = alphabetRu.indexOf(text.charAt(i));
			if (index != -1) {
				// The font sheet is a single row of equal cells. The glyph at alphabet position
				// index is cut from x = index times the cell width.
				g.drawRegion(image, index * letterWidth, 0, letterWidth,
						letterHeight, 0, xLoc + i * letterWidth, yLoc,
						Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * <p>
	 * Сохраняет прогресс игрока.
	 * </p>
	 * 
	 * @param createNewRecordStore
	 *            true - записи добавляются, false - перезаписываются
	 *            существующие
	 * @param rewriteExistedRecordStore
	 *            удалить ли хранилище перед сохранением
	 */
	public final void saveProgress(boolean createNewRecordStore,
			boolean rewriteExistedRecordStore) {

		// If opening fails, rs stays null. The writes below then throw, and the empty catch at the
		// end drops that exception.
		RecordStore rs = null;

		try {
			if (rewriteExistedRecordStore)
				RecordStore.deleteRecordStore(progressStoreName);
			rs = RecordStore.openRecordStore(progressStoreName, true);
		} catch (Exception ex) {
		}

		// This counts every cell of raceCompleted: 3 leagues × 5 races = 15.
		int number_of_raceCompleted = 0;

		for (int lg = 0; lg < raceCompleted.length; lg++) {
			for (int rc = 0; rc < raceCompleted[lg].length; rc++) {
				number_of_raceCompleted++;
			}
		}

		// флаги пройденных гонок и купленных запчастей
		byte[] raceProgressRecord = new byte[number_of_raceCompleted
				+ sparePartsOwned.length];

		int index = 0;

		for (int lg = 0; lg < raceCompleted.length; lg++) {
			for (int rc = 0; rc < raceCompleted[lg].length; rc++) {
				if (raceCompleted[lg][rc])
					raceProgressRecord[index] = 1;
				else
					raceProgressRecord[index] = 0;
				index++;
			}
		}

		for (int sp = 0; sp < sparePartsOwned.length; sp++) {
			if (sparePartsOwned[sp])
				raceProgressRecord[index] = 1;
			else
				raceProgressRecord[index] = 0;
			index++;
		}

		// количество купленных машин
		byte[] numberOfOwnedCars = new byte[1];
		// Record 2 holds the owned-car count as one byte, and loadProgress uses it to size the
		// arrays for records 3 and 4.
		numberOfOwnedCars[0] = (byte) ownedCars.length;

		// индексы купленных машин
		byte[] ownedCarRecord = new byte[ownedCars.length];

		// Record 3 stores each owned car as its index in carNames, found by a case-insensitive
		// name match. A name with no match keeps the default byte 0.
		for (int oc = 0; oc < ownedCars.length; oc++) {
			for (int i = 0; i < carNames.length; i++) {
				if (ownedCars[oc].equalsIgnoreCase(carNames[i])) {
					ownedCarRecord[oc] = (byte) i;
					break;
				}
			}
		}
		// Record 4 stores each owned car's colour index into carColors, one byte each.
		byte[] ownedCarColorRecord = new byte[ownedCarColors.length];

		for (int i = 0; i < ownedCarColors.length; i++) {
			ownedCarColorRecord[i] = (byte) ownedCarColors[i];
		}

		// Record 5 stores money as decimal text, so 500 becomes the three bytes of "500".
		byte[] moneyRecord = Integer.toString(money).getBytes();

		// порядок записей: флаги, количество машин, машины, цвета, деньги
		try {
			// The fixed ids 1..5 rely on the five addRecord calls below having been the first
			// records added to the store. The constructor does this for an empty store, and the
			// progress reset does it after deleting the store.
			if (!createNewRecordStore) {
				// перезаписываем существующие записи
				rs.setRecord(1, raceProgressRecord, 0, raceProgressRecord.length);
				rs.setRecord(2, numberOfOwnedCars, 0, numberOfOwnedCars.length);
				rs.setRecord(3, ownedCarRecord, 0, ownedCarRecord.length);
				rs.setRecord(4, ownedCarColorRecord, 0,
						ownedCarColorRecord.length);
				rs.setRecord(5, moneyRecord, 0, moneyRecord.length);
			} else {
				// добавляем новые записи
				rs.addRecord(raceProgressRecord, 0, raceProgressRecord.length);
				rs.addRecord(numberOfOwnedCars, 0, numberOfOwnedCars.length);
				rs.addRecord(ownedCarRecord, 0, ownedCarRecord.length);
				rs.addRecord(ownedCarColorRecord, 0, ownedCarColorRecord.length);
				rs.addRecord(moneyRecord, 0, moneyRecord.length);
			}

			rs.closeRecordStore();
		} catch (Exception ex) {

		}

	}

	/**
	 * <p>
	 * Сохраняет настройку.
	 * </p>
	 * 
	 * @param createNewRecordStore
	 *            true - запись добавляется, false - перезаписывается
	 * @param setting
	 *            значение настройки
	 */
	private void saveSettings(boolean createNewRecordStore, byte setting) {
		// If opening fails, rs stays null, and the write below throws into the empty catch.
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(settingsStoreName, true);
		} catch (Exception ex) {
		}

		// The setting is stored as a single byte in record 1. The constructor adds that record
		// with value 0 when the store is empty.
		byte[] settingsRecord = new byte[1];
		settingsRecord[0] = setting;
		try {
			if (!createNewRecordStore) {
				rs.setRecord(1, settingsRecord, 0, settingsRecord.length);
			} else {
				rs.addRecord(settingsRecord, 0, settingsRecord.length);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * <p>
	 * Загружает настройку.
	 * </p>
	 * 
	 * @return значение настройки
	 */
	private byte loadSettings() {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(settingsStoreName, true);
		} catch (Exception ex) {
		}

		// The buffer starts at 0, so if the read fails the method returns 0. The constructor then
		// treats vibration as off.
		byte[] settingsRecord = new byte[1];

		try {
			rs.getRecord(1, settingsRecord, 0);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		return settingsRecord[0];
	}

	/**
	 * <p>
	 * Загружает прогресс игрока.
	 * </p>
	 */
	private void loadProgress() {

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(progressStoreName, true);
		} catch (Exception ex) {
		}

		int number_of_raceCompleted = 0;

		for (int lg = 0; lg < raceCompleted.length; lg++) {
			for (int rc = 0; rc < raceCompleted[lg].length; rc++) {
				number_of_raceCompleted++;
			}
		}

		// This layout must match saveProgress exactly: the race flags row by row, then the part
		// flags.
		byte[] raceProgressRecord = new byte[number_of_raceCompleted
				+ sparePartsOwned.length];

		byte[] numberOfOwnedCars = new byte[1];

		try {
			rs.getRecord(1, raceProgressRecord, 0);
			rs.getRecord(2, numberOfOwnedCars, 0);
		} catch (Exception ex) {
		}

		// Both arrays are sized from the stored count. If record 2 could not be read, the count
		// stays 0 and both arrays are empty.
		byte[] ownedCarRecords = new byte[numberOfOwnedCars[0]];
		byte[] ownedCarColorRecord = new byte[numberOfOwnedCars[0]];
		byte[] moneyRecord = null;
		int moneyRecordLength = 0;

		try {
			rs.getRecord(3, ownedCarRecords, 0);
			rs.getRecord(4, ownedCarColorRecord, 0);
			// Record 5 has no fixed length, so its size is read first to allocate the buffer for
			// the money text.
			moneyRecord = new byte[rs.getRecordSize(5)];
			moneyRecordLength = rs.getRecord(5, moneyRecord, 0);
		} catch (Exception ex) {
		}

		int index = 0;

		for (int lg = 0; lg < raceCompleted.length; lg++) {
			for (int rc = 0; rc < raceCompleted[lg].length; rc++) {
				if (raceProgressRecord[index] == 1)
					raceCompleted[lg][rc] = true;
				else
					raceCompleted[lg][rc] = false;
				index++;
			}
		}

		for (int sp = 0; sp < sparePartsOwned.length; sp++) {
			if (raceProgressRecord[index] == 1)
				sparePartsOwned[sp] = true;
			else
				sparePartsOwned[sp] = false;
			index++;
		}

		// Owned cars are rebuilt from the current carNames. Because the constructor runs
		// setLanguage first, these names are already in the chosen language.
		ownedCars = new String[ownedCarRecords.length];
		ownedCarColors = new int[ownedCarRecords.length];

		for (int oc = 0; oc < ownedCarRecords.length; oc++) {
			ownedCars[oc] = carNames[ownedCarRecords[oc]];
		}

		for (int i = 0; i < ownedCarRecords.length; i++) {
			ownedCarColors[i] = ownedCarColorRecord[i];
		}

		// This turns the decimal text written by saveProgress back into money, using just the
		// bytes getRecord reported.
		money = Integer.parseInt(new String(moneyRecord, 0, moneyRecordLength));

		try {
			rs.closeRecordStore();
		} catch (Exception ex) {
		}

	}

	/**
	 * <p>
	 * Переключает язык игры.
	 * </p>
	 * 
	 * @param language
	 *            код языка: 0 - русский, 1 - узбекский, иначе английский;
	 *            -1 - только загрузка шрифтов выбора языка
	 */
	private void setLanguage(int language) {
		// Code -1 only loads two large font sheets and touches no text. Codes 0 and 1 pick Russian
		// and Uzbek, and every other code picks English.
		languageCode = language;
		if (language == -1) {
			try {
				fontImage = Image.createImage("/res/menu/font.png");
				fontWhiteImage = Image.createImage("/res/menu/uz_font.png");

			} catch (Exception ex) {
			}

		} else {
			// подгрузка локали
			if (language == 0) {
				Localizer.initialize("ru_RU");
			} else if (language == 1) {
				Localizer.initialize("uz_UZ");
			} else
				Localizer.initialize("en_GB");

			// загрузка шрифтов
			try {
				// Russian uses the plain font sheets. Uzbek and English both use the uz_ sheets.
				if (language == 0) {
					fontImage = Image.createImage("/res/menu/font.png");
					fontWhiteImage = Image
							.createImage("/res/menu/font_white.png");
					smallFontImage = Image
							.createImage("/res/menu/font_small.png");
					smallFontWhiteImage = Image
							.createImage("/res/menu/font_small_white.png");
					smallFontGreyImage = Image
							.createImage("/res/menu/font_small_grey.png");
				} else {
					fontImage = Image.createImage("/res/menu/uz_font.png");
					fontWhiteImage = Image
							.createImage("/res/menu/uz_font_white.png");
					smallFontImage = Image
							.createImage("/res/menu/uz_font_small.png");
					smallFontWhiteImage = Image
							.createImage("/res/menu/uz_font_small_white.png");
					smallFontGreyImage = Image
							.createImage("/res/menu/uz_font_small_grey.png");
				}
			} catch (Exception ex) {
			}

			// drawText maps characters through alphabetRu, so the localized alphabet must list
			// glyphs in the same order as the cells of the font sheets loaded above.
			alphabetRu = Localizer.getMessage("alphabet");

			// главное меню
			mainMenuItems[0] = Localizer.getMessage("mm1");
			mainMenuItems[1] = Localizer.getMessage("mm2");
			mainMenuItems[2] = Localizer.getMessage("mm3");
			mainMenuItems[3] = Localizer.getMessage("mm4");
			mainMenuItems[4] = Localizer.getMessage("mm5");
			mainMenuItems[5] = Localizer.getMessage("mm6");
			// меню карьеры
			careerMenuItems[0] = Localizer.getMessage("cm1");
			careerMenuItems[1] = Localizer.getMessage("cm2");
			careerMenuItems[2] = Localizer.getMessage("cm3");
			careerMenuItems[3] = Localizer.getMessage("cm4");
			careerMenuItems[4] = Localizer.getMessage("cm5");
			// меню настроек
			settingsMenuItems[0] = Localizer.getMessage("sm1");
			settingsMenuItems[1] = Localizer.getMessage("sm2");
			// названия автомобилей и их характеристики; купленные машины - по их индексу в
			// carNames, пока в нем старые названия
			for (int oc = 0; oc < ownedCars.length; oc++) {
				ownedCars[oc] = Localizer.getMessage("cars"
						+ (indexOfCar(ownedCars[oc], carNames) + 1));
			}
			// carNames is renamed only after ownedCars has been translated, because the loop above
			// finds each owned car by its old name.
			carNames[0] = Localizer.getMessage("cars1");
			carNames[1] = Localizer.getMessage("cars2");
			carNames[2] = Localizer.getMessage("cars3");

			carStatNames[0] = Localizer.getMessage("car_chars1");
			carStatNames[1] = Localizer.getMessage("car_chars2");
			carStatNames[2] = Localizer.getMessage("car_chars3");

			// типы гонок
			raceTypeNames[0] = Localizer.getMessage("race_types1");
			raceTypeNames[1] = Localizer.getMessage("race_types2");
			raceTypeNames[2] = Localizer.getMessage("race_types3");

			careerRaceTypeNames[0] = Localizer
					.getMessage("career_race_types1");
			careerRaceTypeNames[1] = Localizer
					.getMessage("career_race_types2");
			careerRaceTypeNames[2] = Localizer
					.getMessage("career_race_types3");
			careerRaceTypeNames[3] = Localizer
					.getMessage("career_race_types4");
			careerRaceTypeNames[4] = Localizer
					.getMessage("career_race_types5");
			careerRaceTypeNames[5] = Localizer
					.getMessage("career_race_types6");
			// заголовки экранов
			captionNames[0] = Localizer.getMessage("captions1");
			captionNames[1] = Localizer.getMessage("captions2");
			captionNames[2] = Localizer.getMessage("captions3");
			captionNames[3] = Localizer.getMessage("captions4");
			captionNames[4] = Localizer.getMessage("captions5");
			// названия трасс
			trackNames[0] = Localizer.getMessage("track_names1");
			trackNames[1] = Localizer.getMessage("track_names2");
			trackNames[2] = Localizer.getMessage("track_names3");
			trackNames[3] = Localizer.getMessage("track_names4");
			trackNames[4] = Localizer.getMessage("track_names5");
			trackNames[5] = Localizer.getMessage("track_names6");

			trackNamesShort[0] = Localizer.getMessage("track_names1");
			trackNamesShort[1] = Localizer.getMessage("track_names2");
			// варианты значений настроек
			settingsVariants[0][0] = Localizer.getMessage("settings_variants1");
			settingsVariants[0][1] = Localizer.getMessage("settings_variants2");
			settingsVariants[1][0] = Localizer.getMessage("settings_variants3");
			settingsVariants[1][1] = Localizer.getMessage("settings_variants4");
			// меню быстрой гонки
			fastGameMenuItems[0] = Localizer.getMessage("fast_game_menu1");
			fastGameMenuItems[1] = Localizer.getMessage("fast_game_menu2");
			fastGameMenuItems[2] = Localizer.getMessage("fast_game_menu3");
			fastGameMenuItems[3] = Localizer.getMessage("fast_game_menu4");
			fastGameMenuItems[4] = Localizer.getMessage("fast_game_menu5");
			fastGameMenuItems[5] = Localizer.getMessage("fast_game_menu6");
			fastGameMenuItems[6] = Localizer.getMessage("fast_game_menu7");
			// Rows 3 and 4 are pointed at ownedCars again because loadProgress replaces that
			// array. The other rows are already the arrays changed in place.
			fastGameOptions[0] = raceTypeNames;
			fastGameOptions[1] = trackNamesShort;
			fastGameOptions[3] = ownedCars;
			fastGameOptions[4] = ownedCars;
			// The traffic row is the literal array given in the field initializer, so its four
			// choices are overwritten in place.
			fastGameOptions[6][0] = Localizer.getMessage("traffic1");
			fastGameOptions[6][1] = Localizer.getMessage("traffic2");
			fastGameOptions[6][2] = Localizer.getMessage("traffic3");
			fastGameOptions[6][3] = Localizer.getMessage("traffic4");
			// помощь

			helpTopics[0] = Localizer.getMessage("help_topics1");
			helpTopics[1] = Localizer.getMessage("help_topics2");
			helpTopics[2] = Localizer.getMessage("help_topics3");
			helpTexts[0][0] = Localizer.getMessage("help_texts1_1");
			helpTexts[0][1] = Localizer.getMessage("help_texts1_2");
			helpTexts[0][2] = Localizer.getMessage("help_texts1_3");
			// Blank spacer lines keep fixed positions. Because index 3 is blank, key help_texts1_4
			// lands at index 4.
			helpTexts[0][3] = "";
			helpTexts[0][4] = Localizer.getMessage("help_texts1_4");
			helpTexts[0][5] = Localizer.getMessage("help_texts1_5");
			helpTexts[0][6] = Localizer.getMessage("help_texts1_6");
			helpTexts[0][7] = "";
			helpTexts[0][8] = Localizer.getMessage("help_texts1_7");
			helpTexts[0][9] = Localizer.getMessage("help_texts1_8");
			helpTexts[0][10] = Localizer.getMessage("help_texts1_9");
			helpTexts[0][11] = "";
			helpTexts[0][12] = Localizer.getMessage("help_texts1_10");
			helpTexts[0][13] = Localizer.getMessage("help_texts1_11");
			helpTexts[0][14] = Localizer.getMessage("help_texts1_12");

			helpTexts[1][0] = Localizer.getMessage("help_texts2_1");
			helpTexts[1][1] = Localizer.getMessage("help_texts2_2");
			helpTexts[1][2] = Localizer.getMessage("help_texts2_3");
			helpTexts[1][3] = Localizer.getMessage("help_texts2_4");
			helpTexts[1][4] = "";
			helpTexts[1][5] = Localizer.getMessage("help_texts2_5");
			helpTexts[1][6] = Localizer.getMessage("help_texts2_6");
			helpTexts[1][7] = Localizer.getMessage("help_texts2_7");
			helpTexts[1][8] = "";
			helpTexts[1][9] = Localizer.getMessage("help_texts2_8");
			helpTexts[1][10] = Localizer.getMessage("help_texts2_9");
			helpTexts[1][11] = Localizer.getMessage("help_texts2_10");
			helpTexts[1][12] = Localizer.getMessage("help_texts2_11");
			// Only Uzbek has an extra line here. The other languages get an empty string in that
			// slot, so the row keeps all 18 lines.
			if (languageCode == 1) {
				helpTexts[1][13] = Localizer.getMessage("help_texts_2_extra");
			} else
				helpTexts[1][13] = "";
			helpTexts[1][14] = Localizer.getMessage("help_texts2_12");
			helpTexts[1][15] = Localizer.getMessage("help_texts2_13");
			helpTexts[1][16] = Localizer.getMessage("help_texts2_14");
			helpTexts[1][17] = Localizer.getMessage("help_texts2_15");

			helpTexts[2][0] = Localizer.getMessage("help_texts3_1");
			helpTexts[2][1] = "";
			helpTexts[2][2] = Localizer.getMessage("help_texts3_2");
			helpTexts[2][3] = Localizer.getMessage("help_texts3_3");
			helpTexts[2][4] = Localizer.getMessage("help_texts3_4");
			helpTexts[2][5] = Localizer.getMessage("help_texts3_5");
			helpTexts[2][6] = Localizer.getMessage("help_texts3_6");
			helpTexts[2][7] = Localizer.getMessage("help_texts3_7");
			helpTexts[2][8] = "";
			helpTexts[2][9] = Localizer.getMessage("help_texts3_8");
			helpTexts[2][10] = Localizer.getMessage("help_texts3_9");
			helpTexts[2][11] = Localizer.getMessage("help_texts3_10");
			helpTexts[2][12] = Localizer.getMessage("help_texts3_11");
			helpTexts[2][13] = Localizer.getMessage("help_texts3_12");
			helpTexts[2][14] = Localizer.getMessage("help_texts3_13");
			helpTexts[2][15] = "";
			helpTexts[2][16] = Localizer.getMessage("help_texts3_14");
			helpTexts[2][17] = Localizer.getMessage("help_texts3_15");
			helpTexts[2][18] = Localizer.getMessage("help_texts3_16");
			helpTexts[2][19] = Localizer.getMessage("help_texts3_17");
			helpTexts[2][20] = Localizer.getMessage("help_texts3_18");

			// As in the tips topic, this slot holds the extra Uzbek line or stays blank, which
			// keeps the row at 25 lines.
			if (languageCode == 1) {
				helpTexts[2][21] = Localizer.getMessage("help_texts3_extra");
			} else
				helpTexts[2][21] = "";

			helpTexts[2][22] = Localizer.getMessage("help_texts3_19");
			helpTexts[2][23] = Localizer.getMessage("help_texts3_20");
			helpTexts[2][24] = Localizer.getMessage("help_texts3_21");

			// запчасти
			sparePartNames[0] = Localizer.getMessage("spare_parts_names1");
			sparePartNames[1] = Localizer.getMessage("spare_parts_names2");
			sparePartNames[2] = Localizer.getMessage("spare_parts_names3");
			// Parts 3–6 reuse the names of parts 0 and 1, matching the repeated names in the field
			// initializer.
			sparePartNames[3] = sparePartNames[0];
			sparePartNames[4] = sparePartNames[1];
			sparePartNames[5] = sparePartNames[0];
			sparePartNames[6] = sparePartNames[1];

			sparePartTexts[0][0] = Localizer.getMessage("spare_parts_texts1_1");
			sparePartTexts[0][1] = Localizer.getMessage("spare_parts_texts1_2");
			sparePartTexts[0][2] = Localizer.getMessage("spare_parts_texts1_3");
			sparePartTexts[0][3] = Localizer.getMessage("spare_parts_texts1_4");
			sparePartTexts[0][4] = Localizer.getMessage("spare_parts_texts1_5");

			sparePartTexts[1][0] = Localizer.getMessage("spare_parts_texts2_1");
			sparePartTexts[1][1] = Localizer.getMessage("spare_parts_texts2_2");
			sparePartTexts[1][2] = Localizer.getMessage("spare_parts_texts2_3");
			sparePartTexts[1][3] = Localizer.getMessage("spare_parts_texts2_4");
			sparePartTexts[1][4] = Localizer.getMessage("spare_parts_texts2_5");

			sparePartTexts[2][0] = Localizer.getMessage("spare_parts_texts3_1");
			sparePartTexts[2][1] = Localizer.getMessage("spare_parts_texts3_2");
			sparePartTexts[2][2] = Localizer.getMessage("spare_parts_texts3_3");
			sparePartTexts[2][3] = Localizer.getMessage("spare_parts_texts3_4");

			sparePartTexts[3][0] = Localizer.getMessage("spare_parts_texts4_1");
			sparePartTexts[3][1] = Localizer.getMessage("spare_parts_texts4_2");
			sparePartTexts[3][2] = Localizer.getMessage("spare_parts_texts4_3");
			sparePartTexts[3][3] = Localizer.getMessage("spare_parts_texts4_4");

			sparePartTexts[4][0] = Localizer.getMessage("spare_parts_texts5_1");
			sparePartTexts[4][1] = Localizer.getMessage("spare_parts_texts5_2");
			sparePartTexts[4][2] = Localizer.getMessage("spare_parts_texts5_3");
			sparePartTexts[4][3] = Localizer.getMessage("spare_parts_texts5_4");
			sparePartTexts[4][4] = Localizer.getMessage("spare_parts_texts5_5");

			sparePartTexts[5][0] = Localizer.getMessage("spare_parts_texts6_1");
			sparePartTexts[5][1] = Localizer.getMessage("spare_parts_texts6_2");
			sparePartTexts[5][2] = Localizer.getMessage("spare_parts_texts6_3");
			sparePartTexts[5][3] = Localizer.getMessage("spare_parts_texts6_4");

			sparePartTexts[6][0] = Localizer.getMessage("spare_parts_texts7_1");
			sparePartTexts[6][1] = Localizer.getMessage("spare_parts_texts7_2");
			sparePartTexts[6][2] = Localizer.getMessage("spare_parts_texts7_3");
			sparePartTexts[6][3] = Localizer.getMessage("spare_parts_texts7_4");
			sparePartTexts[6][4] = Localizer.getMessage("spare_parts_texts7_5");
			sparePartTexts[6][5] = Localizer.getMessage("spare_parts_texts7_6");

			// Diary rows are filled by fixed positions, so each row must keep the length given in
			// diaryTexts.
			diaryTexts[0][0] = Localizer.getMessage("diary_texts1_1");
			diaryTexts[0][1] = Localizer.getMessage("diary_texts1_2");
			diaryTexts[0][2] = Localizer.getMessage("diary_texts1_3");
			diaryTexts[0][3] = Localizer.getMessage("diary_texts1_4");
			diaryTexts[0][4] = Localizer.getMessage("diary_texts1_5");

			diaryTexts[1][0] = Localizer.getMessage("diary_texts2_1");
			diaryTexts[1][1] = Localizer.getMessage("diary_texts2_2");
			diaryTexts[1][2] = Localizer.getMessage("diary_texts2_3");
			diaryTexts[1][3] = Localizer.getMessage("diary_texts2_4");
			diaryTexts[1][4] = Localizer.getMessage("diary_texts2_5");
			diaryTexts[1][5] = Localizer.getMessage("diary_texts2_6");
			diaryTexts[1][6] = "";
			diaryTexts[1][7] = Localizer.getMessage("diary_texts2_7");

			diaryTexts[2][0] = Localizer.getMessage("diary_texts3_1");
			diaryTexts[2][1] = Localizer.getMessage("diary_texts3_2");
			diaryTexts[2][2] = Localizer.getMessage("diary_texts3_3");
			diaryTexts[2][3] = Localizer.getMessage("diary_texts3_4");
			diaryTexts[2][4] = Localizer.getMessage("diary_texts3_5");
			diaryTexts[2][5] = Localizer.getMessage("diary_texts3_6");
			diaryTexts[2][6] = Localizer.getMessage("diary_texts3_7");
			diaryTexts[2][7] = Localizer.getMessage("diary_texts3_8");
			diaryTexts[2][8] = Localizer.getMessage("diary_texts3_9");
			diaryTexts[2][9] = Localizer.getMessage("diary_texts3_10");

			diaryTexts[3][0] = Localizer.getMessage("diary_texts4_1");
			diaryTexts[3][1] = Localizer.getMessage("diary_texts4_2");
			diaryTexts[3][2] = Localizer.getMessage("diary_texts4_3");
			diaryTexts[3][3] = Localizer.getMessage("diary_texts4_4");
			diaryTexts[3][4] = Localizer.getMessage("diary_texts4_5");

			diaryTexts[4][0] = Localizer.getMessage("diary_texts5_1");
			diaryTexts[4][1] = Localizer.getMessage("diary_texts5_2");
			diaryTexts[4][2] = Localizer.getMessage("diary_texts5_3");
			diaryTexts[4][3] = Localizer.getMessage("diary_texts5_4");
			diaryTexts[4][4] = Localizer.getMessage("diary_texts5_5");
			diaryTexts[4][5] = Localizer.getMessage("diary_texts5_6");

			diaryTexts[5][0] = Localizer.getMessage("diary_texts6_1");
			diaryTexts[5][1] = Localizer.getMessage("diary_texts6_2");
			diaryTexts[5][2] = Localizer.getMessage("diary_texts6_3");

			diaryTexts[6][0] = Localizer.getMessage("diary_texts7_1");
			diaryTexts[6][1] = Localizer.getMessage("diary_texts7_2");
			diaryTexts[6][2] = Localizer.getMessage("diary_texts7_3");
			diaryTexts[6][3] = Localizer.getMessage("diary_texts7_4");
			diaryTexts[6][4] = Localizer.getMessage("diary_texts7_5");
			diaryTexts[6][5] = Localizer.getMessage("diary_texts7_6");
			diaryTexts[6][6] = Localizer.getMessage("diary_texts7_7");
			diaryTexts[6][7] = Localizer.getMessage("diary_texts7_8");
			diaryTexts[6][8] = Localizer.getMessage("diary_texts7_9");
			diaryTexts[6][9] = "";
			diaryTexts[6][10] = Localizer.getMessage("diary_texts7_10");
			diaryTexts[6][11] = Localizer.getMessage("diary_texts7_11");

			diaryTexts[7][0] = Localizer.getMessage("diary_texts8_1");
			diaryTexts[7][1] = Localizer.getMessage("diary_texts8_2");
			diaryTexts[7][2] = Localizer.getMessage("diary_texts8_3");
			diaryTexts[7][3] = Localizer.getMessage("diary_texts8_4");
			diaryTexts[7][4] = Localizer.getMessage("diary_texts8_5");

			diaryTexts[8][0] = Localizer.getMessage("diary_texts9_1");
			diaryTexts[8][1] = Localizer.getMessage("diary_texts9_2");
			diaryTexts[8][2] = Localizer.getMessage("diary_texts9_3");
			diaryTexts[8][3] = Localizer.getMessage("diary_texts9_4");

			diaryTexts[9][0] = Localizer.getMessage("diary_texts10_1");
			diaryTexts[9][1] = Localizer.getMessage("diary_texts10_2");
			diaryTexts[9][2] = Localizer.getMessage("diary_texts10_3");
			diaryTexts[9][3] = Localizer.getMessage("diary_texts10_4");

			diaryTexts[10][0] = Localizer.getMessage("diary_texts11_1");
			diaryTexts[10][1] = Localizer.getMessage("diary_texts11_2");
			diaryTexts[10][2] = Localizer.getMessage("diary_texts11_3");
			diaryTexts[10][3] = Localizer.getMessage("diary_texts11_4");
			diaryTexts[10][4] = Localizer.getMessage("diary_texts11_5");
			diaryTexts[10][5] = Localizer.getMessage("diary_texts11_6");

			diaryTexts[11][0] = Localizer.getMessage("diary_texts12_1");
			diaryTexts[11][1] = Localizer.getMessage("diary_texts12_2");
			diaryTexts[11][2] = Localizer.getMessage("diary_texts12_3");
			diaryTexts[11][3] = Localizer.getMessage("diary_texts12_4");
			diaryTexts[11][4] = Localizer.getMessage("diary_texts12_5");

			diaryTexts[12][0] = Localizer.getMessage("diary_texts13_1");
			diaryTexts[12][1] = Localizer.getMessage("diary_texts13_2");
			diaryTexts[12][2] = Localizer.getMessage("diary_texts13_3");
			diaryTexts[12][3] = Localizer.getMessage("diary_texts13_4");
			diaryTexts[12][4] = Localizer.getMessage("diary_texts13_5");
			diaryTexts[12][5] = "";
			diaryTexts[12][6] = Localizer.getMessage("diary_texts13_6");
			diaryTexts[12][7] = Localizer.getMessage("diary_texts13_7");
			diaryTexts[12][8] = Localizer.getMessage("diary_texts13_8");

			diaryTexts[13][0] = Localizer.getMessage("diary_texts14_1");
			diaryTexts[13][1] = Localizer.getMessage("diary_texts14_2");
			diaryTexts[13][2] = Localizer.getMessage("diary_texts14_3");
			diaryTexts[13][3] = Localizer.getMessage("diary_texts14_4");
			diaryTexts[13][4] = Localizer.getMessage("diary_texts14_5");

			diaryTexts[14][0] = Localizer.getMessage("diary_texts15_1");
			diaryTexts[14][1] = Localizer.getMessage("diary_texts15_2");
			diaryTexts[14][2] = Localizer.getMessage("diary_texts15_3");
			diaryTexts[14][3] = Localizer.getMessage("diary_texts15_4");

			diaryTexts[15][0] = Localizer.getMessage("diary_texts16_1");
			diaryTexts[15][1] = Localizer.getMessage("diary_texts16_2");
			diaryTexts[15][2] = Localizer.getMessage("diary_texts16_3");
			diaryTexts[15][3] = Localizer.getMessage("diary_texts16_4");
			diaryTexts[15][4] = Localizer.getMessage("diary_texts16_5");
			diaryTexts[15][5] = Localizer.getMessage("diary_texts16_6");
			diaryTexts[15][6] = Localizer.getMessage("diary_texts16_7");

			// названия лиг
			ligaNames[0] = Localizer.getMessage("liga_names1");
			ligaNames[1] = Localizer.getMessage("liga_names2");
			ligaNames[2] = Localizer.getMessage("liga_names3");

			// названия соревнований
			// лига колымаг
			ligaCompetitions[0][0] = Localizer.getMessage("liga_competitions1");
			ligaCompetitions[0][1] = Localizer.getMessage("liga_competitions2");
			ligaCompetitions[0][2] = Localizer.getMessage("liga_competitions3");
			ligaCompetitions[0][3] = Localizer.getMessage("liga_competitions4");
			ligaCompetitions[0][4] = Localizer.getMessage("liga_competitions5");
			// средняя лига
			ligaCompetitions[1][0] = Localizer.getMessage("liga_competitions6");
			ligaCompetitions[1][1] = Localizer.getMessage("liga_competitions7");
			ligaCompetitions[1][2] = Localizer.getMessage("liga_competitions8");
			ligaCompetitions[1][3] = Localizer.getMessage("liga_competitions9");
			ligaCompetitions[1][4] = Localizer
					.getMessage("liga_competitions10");
			// серьезная лига
			ligaCompetitions[2][0] = Localizer
					.getMessage("liga_competitions11");
			ligaCompetitions[2][1] = Localizer
					.getMessage("liga_competitions12");
			ligaCompetitions[2][2] = Localizer
					.getMessage("liga_competitions13");
			ligaCompetitions[2][3] = Localizer
					.getMessage("liga_competitions14");
			ligaCompetitions[2][4] = Localizer
					.getMessage("liga_competitions15");
			Localizer.getMessage("Kuting...");
			// команды
			backLabel = Localizer.getMessage("back");
			saveLabel = Localizer.getMessage("save");
			playLabel = Localizer.getMessage("play");
			buyLabel = Localizer.getMessage("buy");
			pageLabel = Localizer.getMessage("page");
			partLabel = Localizer.getMessage("part");
			// прочее
			noSparePartsText1 = Localizer.getMessage("no_spare1");
			noSparePartsText2 = Localizer.getMessage("no_spare2");

			raceTypeLabel = Localizer.getMessage("race_type");
			accountLabel = Localizer.getMessage("chet");
			stakeLabel = Localizer.getMessage("stavka");
			winningsLabel = Localizer.getMessage("dohod");
			raceLabel = Localizer.getMessage("race");

			// освобождение памяти
			Runtime.getRuntime().gc();
		}

	}

	/**
	 * Setup order matters here. The language loads first, so measureMaxTextWidth has a font.
	 * Records are created before loadProgress reads them, and updateMenuState uses the loaded
	 * flags. loadModels comes last because it starts the repaint thread.
	 */
	public GameMenuCanvas(Display display, Uzracer_3D app, int languageCode) {
		setFullScreenMode(true);

		this.languageCode = languageCode;
		setLanguage(this.languageCode);

		gameApp = app;
		// The size is fixed here and not read from the canvas; paint positions everything from
		// these two values.
		canvasWidth = 240;
		canvasHeight = 320;

		try {
			backgroundImage = Image.createImage("/res/menu/back_fon.png");
			arrowImage = Image.createImage("/res/menu/rul.png");
			itemLeftImage = Image.createImage("/res/menu/item_left.png");
			itemCenterImage = Image.createImage("/res/menu/item_center.png");
			itemRightImage = Image.createImage("/res/menu/item_right.png");
			captionImage = Image.createImage("/res/menu/caption.png");
			// пиктограммы разделов
			helpPictoImage = Image.createImage("/res/menu/picto_help.png");
			settingsPictoImage = Image
					.createImage("/res/menu/picto_settings.png");
			fastGamePictoImage = Image
					.createImage("/res/menu/picto_fast_game.png");
			careerPictoImage = Image.createImage("/res/menu/picto_career.png");
			carPictoImage = Image.createImage("/res/menu/picto_car.png");
			diaryPictoImage = Image.createImage("/res/menu/picto_dnevnik.png");
			competitionsPictoImage = Image
					.createImage("/res/menu/picto_competitions.png");
			garagePictoImage = Image.createImage("/res/menu/picto_garage.png");
			sparePartsPictoImage = Image
					.createImage("/res/menu/picto_spare_parts.png");

			// иконки
			newDetailImage = Image.createImage("/res/menu/new_detal.png");
			oldDetailImage = Image.createImage("/res/menu/old_detal.png");
			warningImage = Image.createImage("/res/menu/voskl.png");
			bugzImage = Image.createImage("/res/menu/bugz.png");
			koshelImage = Image.createImage("/res/menu/koshel.png");

			// There is one 2D texture per car, loaded from car_i.png. tintCarTexture reads a 128
			// by 128 region from each of them.
			carImages = new Image[carNames.length];
			// текстуры машин
			for (int i = 0; i < carNames.length; i++) {
				carImages[i] = Image
						.createImage("/res/car_" + Integer.toString(i) + ".png");
			}
			// Track textures are built in RGBA form, so the alpha blending set up on the track in
			// loadModels can use their transparency.
			trackTextures = new Texture2D[trackNames.length];
			// текстуры трасс
			for (int i = 0; i < trackNames.length; i++) {
				trackTextures[i] = new Texture2D(new Image2D(
						Image2D.RGBA,
						Image.createImage("/res/menu/track_"
								+ Integer.toString(i) + ".png")));
			}
			markImage = Image.createImage("/res/menu/v.png");
		} catch (Exception ex) {
		}

		// The menu opens on the language list with menuState 0. The first FIRE then takes the
		// language branch.
		currentMenu = languageNames;
		maxTextWidth = measureMaxTextWidth();

		// при первом запуске создаем записи прогресса
		try {
			RecordStore rs = RecordStore.openRecordStore(progressStoreName,
					true);

			// On first launch the store is empty, so saveProgress adds the five records that later
			// reads expect as ids 1..5.
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				saveProgress(true, false);
			} else
				rs.closeRecordStore();
		} catch (Exception ex) {
		}

		// и запись настроек
		try {
			RecordStore rs = RecordStore.openRecordStore(settingsStoreName,
					true);

			// The settings store gets its single record with 0 (vibration off) the same way.
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				saveSettings(true, (byte) 0);
			} else
				rs.closeRecordStore();
		} catch (Exception ex) {
		}

		loadProgress();

		// Any stored byte other than 1, or a failed read, leaves vibration off.
		vibrationEnabled = loadSettings() == 1;
		updateMenuState();
		// загружает сцену и запускает поток перерисовки
		loadModels();
	}

	protected final void keyPressed(int keyCode) {
		// Once running is false, the menu thread is finishing and run is starting the race, so
		// keys are ignored.
		if (!running)
			return;

		int action = getGameAction(keyCode);

		switch (action) {
		case Canvas.UP:

			if (menuState == 0) {

				// The main list wraps around: UP from the first item goes to the last.
				selectedItem--;
				if (selectedItem <= -1)
					selectedItem = currentMenu.length - 1;

			} else if (menuState == 1) {

				// Help text stops at the top instead of wrapping.
				helpScroll--;
				if (helpScroll < 0)
					helpScroll = 0;

			} else if (menuState == 2) {

				settingsIndex--;
				if (settingsIndex < 0)
					settingsIndex = settingsMenuItems.length - 1;

			} else if (menuState == 3) {

				fastGameIndex--;
				if (fastGameIndex < 0)
					fastGameIndex = fastGameMenuItems.length - 1;

			} else if (menuState == 4) {

				careerIndex--;
				if (careerIndex < 0)
					careerIndex = careerMenuItems.length - 1;

			} else if (menuState == 6) {

				diaryScroll--;
				if (diaryScroll < 0)
					diaryScroll = 0;

			} else if (menuState == 8) {

				// In the garage, UP cycles the current car's colour backwards through carColors
				// and retints its texture right away.
				ownedCarColors[ownedCarIndex]--;
				if (ownedCarColors[ownedCarIndex] < 0)
					ownedCarColors[ownedCarIndex] = carColors.length - 1;

				tintCarTexture(indexOfCar(ownedCars[ownedCarIndex], carNames),
						ownedCarColors[ownedCarIndex]);

			} else if (menuState == 9) {

				// A locked league (-1) ignores UP. Otherwise the level wraps to the highest
				// unlocked one: with level 2 unlocked, UP from 0 goes to 2.
				if (raceUnlockedLevel[raceSelectIndex] >= 0) {
					raceLevelIndex[raceSelectIndex]--;
					if (raceLevelIndex[raceSelectIndex] < 0) {
						raceLevelIndex[raceSelectIndex] = raceUnlockedLevel[raceSelectIndex];
					}
				}

			}

			break;

		case Canvas.LEFT:

			if (menuState == 1) {

				// Changing the topic resets the scroll, so the new topic starts at its first line.
				helpScroll = 0;
				helpTopicIndex--;
				if (helpTopicIndex == -1)
					helpTopicIndex = helpTopics.length - 1;

			} else if (menuState == 2) {

				// The values wrap within the selected setting's choices. The settings are applied
				// only when the screen is left with -6.
				settingsValues[settingsIndex]--;
				if (settingsValues[settingsIndex] == -1)
					settingsValues[settingsIndex] = settingsVariants[settingsIndex].length - 1;

			} else if (menuState == 3) {

				fastGameOptionIndices[fastGameIndex]--;
				if (fastGameOptionIndices[fastGameIndex] == -1)
					fastGameOptionIndices[fastGameIndex] = fastGameOptions[fastGameIndex].length - 1;

			} else if (menuState == 5) {

				carSelectIndex--;
				if (carSelectIndex == -1)
					carSelectIndex = carNames.length - 1;

				// The dealer always shows a car in colour index 5, which is 0xffffffff in
				// carColors.
				tintCarTexture(carSelectIndex, 5);

			} else if (menuState == 6) {

				diaryScroll = 0;
				diaryPage--;
				// Pages wrap within the unlocked count; going LEFT from page 0 reaches the newest
				// unlocked page.
				if (diaryPage == -1)
					diaryPage = diaryPageCount - 1;

			} else if (menuState == 7) {

				sparePartTextScroll = 0;
				sparePartIndex--;
				// With no parts available (max -1), the index becomes -1. paint draws only the
				// empty message in that case, and the buy check tests the maximum first.
				if (sparePartIndex == -1)
					sparePartIndex = sparePartMaxIndex;

			} else if (menuState == 8) {

				ownedCarIndex--;
				if (ownedCarIndex == -1)
					ownedCarIndex = ownedCars.length - 1;

				tintCarTexture(indexOfCar(ownedCars[ownedCarIndex], carNames),
						ownedCarColors[ownedCarIndex]);

			} else if (menuState == 9) {

				raceSelectIndex--;
				if (raceSelectIndex == -1)
					raceSelectIndex = ligaNames.length - 1;

				// Switching league resets that league's selected competition to the first one.
				raceLevelIndex[raceSelectIndex] = 0;

			}

			break;

		case Canvas.RIGHT:

			if (menuState == 1) {

				helpScroll = 0;
				helpTopicIndex++;
				if (helpTopicIndex == helpTopics.length)
					helpTopicIndex = 0;

			} else if (menuState == 2) {

				settingsValues[settingsIndex]++;
				if (settingsValues[settingsIndex] == settingsVariants[settingsIndex].length)
					settingsValues[settingsIndex] = 0;

			} else if (menuState == 3) {

				fastGameOptionIndices[fastGameIndex]++;
				if (fastGameOptionIndices[fastGameIndex] == fastGameOptions[fastGameIndex].length)
					fastGameOptionIndices[fastGameIndex] = 0;

			} else if (menuState == 5) {

				carSelectIndex++;
				if (carSelectIndex == carNames.length)
					carSelectIndex = 0;

				tintCarTexture(carSelectIndex, 5);

			}

			// These are separate ifs rather than else-ifs, but menuState matches at most one of
			// them, so only one branch runs.
			if (menuState == 6) {

				diaryScroll = 0;

				diaryPage++;
				if (diaryPage == diaryPageCount)
					diaryPage = 0;

			}

			if (menuState == 7) {

				sparePartTextScroll = 0;
				sparePartIndex++;
				// The index wraps back to 0 after the last available part, sparePartMaxIndex.
				if (sparePartIndex == sparePartMaxIndex + 1)
					sparePartIndex = 0;

			}

			if (menuState == 8) {

				ownedCarIndex++;
				if (ownedCarIndex == ownedCars.length)
					ownedCarIndex = 0;

				tintCarTexture(indexOfCar(ownedCars[ownedCarIndex], carNames),
						ownedCarColors[ownedCarIndex]);

			}

			if (menuState == 9) {

				raceSelectIndex++;
				if (raceSelectIndex == ligaNames.length)
					raceSelectIndex = 0;

				raceLevelIndex[raceSelectIndex] = 0;

			}

			break;

		case Canvas.DOWN:

			if (menuState == 0) {

				selectedItem++;
				if (selectedItem >= currentMenu.length)
					selectedItem = 0;

			} else if (menuState == 1) {

				// прокручиваем, если текст помощи не помещается в область
				// показа
				if ((helpTexts[helpTopicIndex].length - helpScroll - 1)
						* smallFontWhiteImage.getHeight() > helpAreaBottom
						- helpAreaTop) {
					// DOWN scrolls while the lines after the first visible one need more than 160
					// pixels. With a 25-line topic and a 12-pixel font it stops at 11, where
					// paint's last visible line is index 24.
					helpScroll++;
				}

			} else if (menuState == 2) {

				settingsIndex++;
				if (settingsIndex == settingsMenuItems.length)
					settingsIndex = 0;

			} else if (menuState == 3) {

				fastGameIndex++;
				if (fastGameIndex == fastGameMenuItems.length)
					fastGameIndex = 0;

			} else if (menuState == 4) {

				careerIndex++;
				if (careerIndex == careerMenuItems.length)
					careerIndex = 0;

			} else if (menuState == 6) {

				// The diary uses the same 60..220 band and the same stopping rule as the help
				// text.
				if ((diaryTexts[diaryPage].length - diaryScroll - 1)
						* smallFontWhiteImage.getHeight() > helpAreaBottom
						- helpAreaTop) {
					diaryScroll++;
				}

			} else if (menuState == 8) {

				// DOWN in the garage cycles the colour forward and wraps from the last colour back
				// to 0.
				ownedCarColors[ownedCarIndex]++;
				if (ownedCarColors[ownedCarIndex] == carColors.length)
					ownedCarColors[ownedCarIndex] = 0;

				tintCarTexture(indexOfCar(ownedCars[ownedCarIndex], carNames),
						ownedCarColors[ownedCarIndex]);

			} else if (menuState == 9) {

				if (raceUnlockedLevel[raceSelectIndex] >= 0) {
					raceLevelIndex[raceSelectIndex]++;
					// Moving past the highest unlocked competition wraps back to the first.
					if (raceLevelIndex[raceSelectIndex] > raceUnlockedLevel[raceSelectIndex]) {
						raceLevelIndex[raceSelectIndex] = 0;
					}
				}

			}

			break;

		case Canvas.FIRE:

			// Menus are told apart by comparing array references, so these arrays must never be
			// replaced by new ones, only changed in place.
			if (currentMenu == languageNames) {

				// The chosen language code is also written to a field of the application object
				// before the main menu is shown.
				setLanguage(selectedItem);
				gameApp.selected_lang_code = selectedItem;
				// в главное меню
				menuState = 0;
				currentMenu = mainMenuItems;

			} else if (currentMenu == mainMenuItems) {

				switch (selectedItem) {
				case 0:
					currentMenu = careerMenuItems;
					menuState = 4;
					break;
				case 1:
					// Buying a car or resetting progress replaces ownedCars, so the car rows of
					// the quick race are pointed at the current array before it opens.
					fastGameOptions[3] = ownedCars;
					fastGameOptions[4] = ownedCars;
					currentMenu = fastGameMenuItems;
					menuState = 3;
					break;
				case 2:
					currentMenu = settingsMenuItems;
					// The settings screen starts from the live vibration state. The history choice
					// is reset to 1 ("keep") every time, so a wipe needs a deliberate change.
					if (vibrationEnabled)
						settingsValues[0] = 1;
					else
						settingsValues[0] = 0;

					settingsValues[1] = 1;
					menuState = 2;
					break;
				case 3:
					menuState = 1;
					break;
				case 4:
					menuState = 12;
					break;
				case 5:
					try {
						// Exit asks the application to destroy itself. Any exception from that
						// call is ignored.
						gameApp.destroyApp(true);
					} catch (Exception ex) {
					}
					break;
				default:
					break;
				}

			} else if (currentMenu == careerMenuItems) {

				// скрываем все меши
				for (int i = 0; i < carMeshes.length; i++) {
					// Every career sub-screen starts with all meshes hidden. paint then re-enables
					// one car on screens 5 and 8, and the track on screen 9.
					carMeshes[i].setRenderingEnable(false);
				}
				trackMesh.setRenderingEnable(false);

				switch (careerIndex) {
				case 0:
					// выбираем старшую открытую лигу
					if (raceUnlockedLevel[1] >= 0) {
						raceSelectIndex = 1;
					}
					if (raceUnlockedLevel[2] >= 0) {
						raceSelectIndex = 2;
					}
					menuState = 9;
					break;
				case 1:
					showDiaryMark = false;
					menuState = 6;
					// The diary opens on its newest unlocked page, and the "!" mark is cleared.
					diaryPage = diaryPageCount - 1;
					break;
				case 2:
					menuState = 8;
					// The garage texture is retinted to the stored colour before its first frame.
					tintCarTexture(indexOfCar(ownedCars[ownedCarIndex], carNames),
							ownedCarColors[ownedCarIndex]);
					break;
				case 3:
					showPartsMark = false;
					menuState = 7;
					break;
				case 4:
					tintCarTexture(carSelectIndex, 5);
					menuState = 5;
					break;
				default:
					break;
				}

			}

			break;

		default:
			break;
		}

		// Keys -6 and -7 are handled by raw key code after the game-action switch. Pressing one of
		// them runs both that switch and the block here.
		if (keyCode == -6) {

			// левая программная кнопка - назад по структуре меню

			switch (menuState) {
			case 1:
				menuState = 0;
				currentMenu = mainMenuItems;
				break;

			case 2:

				// Leaving settings is what saves them: the first value is stored and applied as
				// vibrationEnabled.
				saveSettings(false, (byte) settingsValues[0]);
				vibrationEnabled = settingsValues[0] == 1;

				// если прогресс следует стереть
				if (settingsValues[1] == 0) {

					// A reset puts the initial state back: 500 money, no parts, no completed
					// races, and car 0 as the only owned car in colour 0.
					money = 500;

					for (int i = 0; i < sparePartsOwned.length; i++) {
						sparePartsOwned[i] = false;
					}

					for (int lg = 0; lg < raceCompleted.length; lg++) {
						for (int rc = 0; rc < raceCompleted[lg].length; rc++) {
							raceCompleted[lg][rc] = false;
						}
					}

					ownedCars = new String[1];
					ownedCars[0] = carNames[0];
					ownedCarColors = new int[1];
					ownedCarColors[0] = 0;
					ownedCarIndex = 0;
					// The quick-race car choices are set back to 0 because the owned list now has
					// one entry.
					fastGameOptionIndices[3] = 0;
					fastGameOptionIndices[4] = 0;
					// Passing true, true deletes the progress store and adds fresh records with
					// ids 1..5. updateMenuState then locks the career sections again.
					saveProgress(true, true);
					updateMenuState();
				}

				menuState = 0;
				currentMenu = mainMenuItems;

				break;

			case 3:
				menuState = 0;
				currentMenu = mainMenuItems;
				break;

			case 4:
				menuState = 0;
				currentMenu = mainMenuItems;
				break;

			case 5:
				menuState = 4;
				currentMenu = careerMenuItems;
				break;

			case 6:
				menuState = 4;
				currentMenu = careerMenuItems;
				break;

			case 7:
				menuState = 4;
				currentMenu = careerMenuItems;
				break;

			case 8:
				// Leaving the garage saves the colours chosen there.
				saveProgress(false, false);
				menuState = 4;
				currentMenu = careerMenuItems;
				break;

			case 9:
				menuState = 4;
				currentMenu = careerMenuItems;
				break;

			case 12:
				menuState = 0;
				currentMenu = mainMenuItems;
				break;
			}

		}

		if (keyCode == -7) {

			if (menuState == 3) {

				// Ending the loop hands control to run, which starts the quick race with the
				// current option indices.
				running = false;

			}

			if (menuState == 5) {

				// куплена ли уже машина

				boolean carIsOwned = false;

				// A car counts as owned when its name matches an entry of ownedCars, ignoring
				// case.
				for (int oc = 0; oc < ownedCars.length; oc++) {
					if (ownedCars[oc]
							.equalsIgnoreCase(carNames[carSelectIndex])) {
						carIsOwned = true;
						break;
					}
				}

				// A car is bought only if it is not owned and the player can afford it. With 12000
				// money, buying car 1 for 11000 leaves 1000.
				if (!carIsOwned && money >= carPrices[carSelectIndex]) {

					String[] newOwnedCars = new String[ownedCars.length + 1];

					for (int i = 0; i < ownedCars.length; i++) {
						newOwnedCars[i] = ownedCars[i];
					}

					newOwnedCars[newOwnedCars.length - 1] = carNames[carSelectIndex];
					// The owned list grows by copying into a new array one longer. fastGameOptions
					// still points at the old array until the quick-race menu entry points it at
					// this one again.
					ownedCars = newOwnedCars;

					// то же самое для цветов
					int[] newOwnedColors = new int[ownedCars.length];

					for (int i = 0; i < ownedCarColors.length; i++) {
						newOwnedColors[i] = ownedCarColors[i];
					}

					// A new car starts with colour index 0, and the purchase is saved at once.
					newOwnedColors[newOwnedColors.length - 1] = 0;
					ownedCarColors = newOwnedColors;
					money -= carPrices[carSelectIndex];
					saveProgress(false, false);

				}

			}

			if (menuState == 7) {

				// A part can be bought only when some part is available, the selected one is not
				// owned and money covers its price.
				if (sparePartMaxIndex >= 0 && !sparePartsOwned[sparePartIndex]
						&& money >= sparePartPrices[sparePartIndex]) {

					sparePartsOwned[sparePartIndex] = true;
					money -= sparePartPrices[sparePartIndex];
					saveProgress(false, false);
				}

			}

			// запуск выбранного соревнования
			if (menuState == 9) {

				// The entry cost is taken and saved before the race starts, and only when the
				// competition's required car is owned.
				if (money >= raceEntryCost[raceSelectIndex][raceLevelIndex[raceSelectIndex]]) {

					boolean carIsOwned = false;
					for (int i = 0; i < ownedCars.length; i++) {
						if (ownedCars[i]
								.equalsIgnoreCase(carNames[raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]])) {
							carIsOwned = true;
						}
					}

					if (carIsOwned) {
						money -= raceEntryCost[raceSelectIndex][raceLevelIndex[raceSelectIndex]];
						saveProgress(false, false);
						// выходим из меню, гонка стартует в run()
						running = false;
					}

				}

			}

		}

	}

	/**
	 * Индекс названия машины в списке названий, без учета регистра, как сравнивает saveProgress.
	 * @param name название машины
	 * @param names список названий: carNames или ownedCars
	 * @return индекс или -1, если названия нет в списке
	 */
	private int indexOfCar(String name, String[] names) {
		// This is a linear, case-insensitive search. Callers pass either carNames or ownedCars as
		// the list.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	/**
	 * Перекрашивает серые пиксели текстуры машины в выбранный цвет.
	 * @param carIndex индекс машины
	 * @param colorIndex индекс цвета в carColors
	 */
	private void tintCarTexture(int carIndex, int colorIndex) {
		// The buffer holds exactly one 128 by 128 image, so the car textures are expected to be at
		// least that size.
		int[] pixels = new int[128 * 128];
		carImages[carIndex].getRGB(pixels, 0, 128, 0, 0, 128, 128);
		// компоненты выбранного цвета
		int[] carTexelValue = new int[3];
		// The colour is split into 8-bit channels: 0xff336699 gives 51, 102, 153.
		carTexelValue[0] = (carColors[colorIndex] >> 16) & 0xff;
		carTexelValue[1] = (carColors[colorIndex] >> 8) & 0xff;
		carTexelValue[2] = carColors[colorIndex] & 0xff;

		for (int i = 0; i < pixels.length; i++) {
			final int u = pixels[i];
			final int r = (u >> 16) & 0xff;
			final int g = (u >> 8) & 0xff;
			final int b = u & 0xff;
			// Because the tint applies only to grey pixels, where r equals g equals b, the red
			// channel alone gives the brightness.
			final float brightness = r / 255f;
			// Grey pixels are scaled toward the chosen colour and all others keep their original
			// value. A grey of 128 tinted with 51, 102, 153 becomes 25, 51, 76.
			if (r == g && r == b) {
				final int outR = (int) (carTexelValue[0] * brightness);
				final int outG = (int) (carTexelValue[1] * brightness);
				final int outB = (int) (carTexelValue[2] * brightness);
				// The written pixel has a zero alpha byte. createRGBImage below is called with
				// processAlpha false, which treats every pixel as opaque.
				pixels[i] = (outR << 16) | (outG << 8) | (outB & 0xff);
			}
		}

		Image newImage = Image.createRGBImage(pixels, 128, 128, false);

		// Each submesh gets a new texture on unit 0. carImages is left untouched, so every retint
		// starts from the original image.
		for (int i = 0; i < carMeshes[carIndex].getSubmeshCount(); i++) {
			carMeshes[carIndex]
					.getAppearance(i)
					.setTexture(
							0,
							new Texture2D(new Image2D(Image2D.RGBA, newImage)));
		}

		Runtime.getRuntime().gc();

	}

	/**
	 * <p>
	 * Отрисовка текущего экрана меню.
	 * </p>
	 * 
	 * @param g
	 *            графический буфер
	 */
	protected final void paint(Graphics g) {
		// Once running is false, nothing is drawn while run starts the race.
		if (!running) {
			return;
		}

		// фон
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// The width is recomputed every frame because currentMenu changes between screens.
		maxTextWidth = measureMaxTextWidth();

		if (menuState == 0) {

			for (int i = 0; i < currentMenu.length; i++) {

				// A menu narrower than 80 pixels gets only the two caps, joined at the centre of
				// the screen.
				if (maxTextWidth < 80) {

					g.drawImage(arrowImage, canvasWidth / 2
							- itemLeftImage.getWidth()
							- arrowImage.getWidth() / 2 + 5, 50 + 30
							* selectedItem, Graphics.VCENTER
							| Graphics.HCENTER);
					g.drawImage(itemLeftImage, canvasWidth / 2, 50 + i * 30,
							Graphics.VCENTER | Graphics.RIGHT);
					g.drawImage(itemRightImage, canvasWidth / 2, 50 + i
							* 30, Graphics.VCENTER | Graphics.LEFT);

				} else {

					// 80 - ширина краев плашки, середина набирается по 10
					// пикселей
					int repeat = (maxTextWidth - 80) / 10 + 1;
					// For a 130-pixel menu, repeat is 6 and the plate is 140 wide. It starts at x
					// = 50, the centre pieces run from 90 to 140, and the right cap sits at 150.
					int totalDrawnWidth = 80 + repeat * 10;

					g
							.drawImage(arrowImage, canvasWidth / 2
									- totalDrawnWidth / 2
									- arrowImage.getWidth() / 2 + 5, 50 + 30
									* selectedItem, Graphics.VCENTER
									| Graphics.HCENTER);
					g.drawImage(itemLeftImage, canvasWidth / 2
							- totalDrawnWidth / 2, 50 + i * 30,
							Graphics.VCENTER | Graphics.LEFT);

					for (int it = 0; it < repeat; it++) {
						g.drawImage(itemCenterImage, canvasWidth / 2
								- totalDrawnWidth / 2 + 40 + it * 10,
								50 + i * 30, Graphics.VCENTER | Graphics.LEFT);
					}

					g.drawImage(itemRightImage, canvasWidth / 2
							- totalDrawnWidth / 2 + 40 + repeat * 10, 50 + i
							* 30, Graphics.VCENTER | Graphics.LEFT);

				}

				// Language names after the first are drawn with the Latin alphabet and the
				// fontWhiteImage sheet. The saved alphabetRu is put back right after the call.
				if (currentMenu == languageNames && i != 0) {
					// названия языков, кроме русского, рисуются латинским
					// алфавитом
					String temp = alphabetRu;
					alphabetRu = alphabetLatin;
					drawText(currentMenu[i], fontWhiteImage, 33,
							canvasWidth / 2, 50 + i * 30, Graphics.VCENTER,
							Graphics.HCENTER, g);
					alphabetRu = temp;
				} else
					drawText(currentMenu[i], fontImage, 33, canvasWidth / 2,
							50 + i * 30, Graphics.VCENTER, Graphics.HCENTER, g);

			}

		}
		else if (menuState == 12) {

			// The about screen draws fixed strings with the small font: Russian spelling for
			// language 0, Latin spelling for the others.
			if (languageCode == 0) {

				drawText("сэмпл гэймс", smallFontWhiteImage, 54,
						canvasWidth / 2, 30, Graphics.TOP, Graphics.HCENTER, g);
				drawText("узрэйсер 3д фрии", smallFontWhiteImage, 54, canvasWidth / 2,
						50, Graphics.TOP, Graphics.HCENTER, g);
				drawText("вер.: 1.1", smallFontWhiteImage, 54, canvasWidth / 2, 70,
						Graphics.TOP, Graphics.HCENTER, g);

			} else {

				drawText("sample games", smallFontWhiteImage, 54,
						canvasWidth / 2, 30, Graphics.TOP, Graphics.HCENTER, g);
				drawText("uzracer 3d free", smallFontWhiteImage, 54, canvasWidth / 2,
						50, Graphics.TOP, Graphics.HCENTER, g);
				drawText("ver.: 1.1", smallFontWhiteImage, 54, canvasWidth / 2, 70,
						Graphics.TOP, Graphics.HCENTER, g);

			}

			drawText(backLabel, smallFontWhiteImage, 54, 8, canvasHeight - 30, Graphics.BOTTOM,
					Graphics.LEFT, g);

		}

		else if (menuState == 1) {

			// помощь

			g.drawImage(captionImage, canvasWidth / 2, 10, Graphics.TOP
					| Graphics.HCENTER);
			g.drawImage(helpPictoImage, canvasWidth / 2
					+ captionImage.getWidth() / 2, 10, Graphics.TOP
					| Graphics.RIGHT);

			int loc_x = 20;
			int loc_y = 35;

			// стрелки переключения темы
			g.setColor(255, 255, 255);
			// The two side triangles mark that LEFT and RIGHT switch the topic.
			g.fillTriangle(loc_x, loc_y, loc_x, loc_y + 10, loc_x - 5, loc_y + 5);
			g.fillTriangle(canvasWidth - loc_x, loc_y, canvasWidth - loc_x, loc_y
					+ 10, canvasWidth - loc_x + 5, loc_y + 5);

			drawText(helpTopics[helpTopicIndex], fontWhiteImage, 33, canvasWidth / 2, 10,
					Graphics.TOP, Graphics.HCENTER, g);

			// если текст помещается в область показа - выводим весь,
			// иначе выводим видимую часть с учетом прокрутки

			int hloc = 20;
			// Uzbek lines start further left, at x = 10 instead of 20.
			if (languageCode == 1)
				hloc = 10;

			// A topic whose lines take less than 160 pixels is drawn whole, with no scrolling.
			if (helpTexts[helpTopicIndex].length * smallFontWhiteImage.getHeight() < helpAreaBottom
					- helpAreaTop) {

				for (int i = 0; i < helpTexts[helpTopicIndex].length; i += 1) {

					drawText(helpTexts[helpTopicIndex][i], smallFontWhiteImage, 54,
							hloc, helpAreaTop + i * smallFontWhiteImage.getHeight(),
							Graphics.TOP, Graphics.LEFT, g);
				}

			} else {

				// The visible window runs from helpScroll to helpScroll plus the number of whole
				// lines in 160 pixels, clamped to the last line. With a 12-pixel font that is 14
				// lines.
				int lastLine = (helpAreaBottom - helpAreaTop)
						/ smallFontWhiteImage.getHeight();

				lastLine = lastLine + helpScroll;

				if (lastLine >= helpTexts[helpTopicIndex].length) {

					lastLine = helpTexts[helpTopicIndex].length - 1;

				}

				for (int i = helpScroll; i <= lastLine; i += 1) {

					drawText(helpTexts[helpTopicIndex][i], smallFontWhiteImage, 54,
							hloc, helpAreaTop + (i - helpScroll)
									* smallFontWhiteImage.getHeight(), Graphics.TOP,
							Graphics.LEFT, g);

				}

				// This uses the same test as the DOWN key, so the down marker disappears exactly
				// when further scrolling stops.
				if ((helpTexts[helpTopicIndex].length - helpScroll - 1)
						* smallFontWhiteImage.getHeight() > helpAreaBottom
						- helpAreaTop) {
					// текст можно прокрутить дальше
					g.fillTriangle(200, 235, 210, 235, 205, 240);

				}

			}

			drawText(backLabel, smallFontWhiteImage, 54, 8, canvasHeight - 30, Graphics.BOTTOM,
					Graphics.LEFT, g);

		}

		else if (menuState == 2) {

			g.drawImage(captionImage, canvasWidth / 2, 10, Graphics.TOP
					| Graphics.HCENTER);
			g.drawImage(settingsPictoImage, canvasWidth / 2
					+ captionImage.getWidth() / 2, 10, Graphics.TOP
					| Graphics.RIGHT);

			drawText(captionNames[0], fontWhiteImage, 33, canvasWidth / 2, 10,
					Graphics.TOP, Graphics.HCENTER, g);

			for (int i = 0; i < settingsMenuItems.length; i++) {

				drawText(settingsMenuItems[i], smallFontWhiteImage, 54, canvasWidth / 2, 65 + i * 40,
						Graphics.VCENTER, Graphics.HCENTER, g);

				// Settings plates use a fixed width of 120 instead of the measured one. That gives
				// repeat 5, a 130-pixel plate from x = 55, and arrows at x = 55 and 185.
				maxTextWidth = 120;

				int repeat = (maxTextWidth - 80) / 10 + 1;
				int totalDrawnWidth = 80 + repeat * 10;

				// The selection arrow follows settingsIndex at the plate height, 80 + 40 × index.
				// Each setting's label is drawn 15 pixels above its plate.
				g.drawImage(arrowImage, canvasWidth / 2 - totalDrawnWidth / 2
						- arrowImage.getWidth() / 2 - 10, 80 + 40
						* settingsIndex, Graphics.VCENTER | Graphics.HCENTER);

				g.drawImage(itemLeftImage, canvasWidth / 2 - totalDrawnWidth / 2, 80 + i
						* 40, Graphics.VCENTER | Graphics.LEFT);

				for (int it = 0; it < repeat; it++) {
					g.drawImage(itemCenterImage, canvasWidth / 2 - totalDrawnWidth / 2 + 40
							+ it * 10, 80 + i * 40, Graphics.VCENTER
							| Graphics.LEFT);
				}
				g.drawImage(itemRightImage, canvasWidth / 2 - totalDrawnWidth / 2 + 40
						+ repeat * 10, 80 + i * 40,
						Graphics.VCENTER | Graphics.LEFT);

				// The value shown is the choice that settingsValues currently selects for this
				// setting.
				drawText(settingsVariants[i][settingsValues[i]], smallFontImage,
						54,
						canvasWidth / 2, 80 + i * 40, Graphics.VCENTER,
						Graphics.HCENTER, g);

				// стрелки по краям плашки
				int leftTop = canvasWidth / 2 - totalDrawnWidth / 2;
				int bottom = 80 + i * 40 + 4;

				g.setColor(255, 255, 255);
				g.fillTriangle(leftTop, bottom, leftTop, bottom - 10,
						leftTop - 5, bottom - 5);
				int right = canvasWidth / 2 + totalDrawnWidth / 2;
				g.fillTriangle(right, bottom, right, bottom - 10, right + 5,
						bottom - 5);

			}

			// The left label says "save" because leaving this screen with -6 stores the settings.
			drawText(saveLabel, smallFontWhiteImage, 54, 8, canvasHeight - 30, Graphics.BOTTOM,
					Graphics.LEFT, g);

		} else if (menuState == 3) {

			g.drawImage(captionImage, canvasWidth / 2, 10, Graphics.TOP
					| Graphics.HCENTER);
			g.drawImage(fastGamePictoImage, canvasWidth / 2
					+ captionImage.getWidth() / 2, 10, Graphics.TOP
					| Graphics.RIGHT);

			drawText(captionNames[1], fontWhiteImage, 33, canvasWidth / 2, 10,
					Graphics.TOP, Graphics.HCENTER, g);

			for (int i = 0; i < fastGameMenuItems.length; i++) {

				// название параметра
				drawText(fastGameMenuItems[i], smallFontWhiteImage, 54, canvasWidth / 2,
						40 + i * 30, Graphics.VCENTER, Graphics.HCENTER, g);
				// The quick race uses the same fixed 130-pixel plates. Rows are 30 pixels apart,
				// so the seventh plate is centred at y = 235.
				maxTextWidth = 120;
				int repeat = (maxTextWidth - 80) / 10 + 1;
				int totalDrawnWidth = 80 + repeat * 10;

				g.drawImage(arrowImage, canvasWidth / 2 - totalDrawnWidth / 2
						- arrowImage.getWidth() / 2 - 10, 55 + 30
						* fastGameIndex, Graphics.VCENTER | Graphics.HCENTER);

				// плашка значения
				g.drawImage(itemLeftImage, canvasWidth / 2 - totalDrawnWidth / 2, 55
						+ i * 30, Graphics.VCENTER | Graphics.LEFT);
				for (int it = 0; it < repeat; it++) {
					g.drawImage(itemCenterImage, canvasWidth / 2 - totalDrawnWidth
							/ 2 + 40 + it * 10, 55 + i * 30, Graphics.VCENTER
							| Graphics.LEFT);
				}

				g.drawImage(itemRightImage, canvasWidth / 2 - totalDrawnWidth / 2
						+ 40 + repeat * 10, 55 + i * 30, Graphics.VCENTER
						| Graphics.LEFT);

				// Each plate shows the chosen entry of its row in fastGameOptions.
				drawText(fastGameOptions[i][fastGameOptionIndices[i]], smallFontImage,
						54,
						canvasWidth / 2, 55 + i * 30, Graphics.VCENTER,
						Graphics.HCENTER, g);

				// стрелки по краям плашки
				int leftTop = canvasWidth / 2 - totalDrawnWidth / 2;

				int bottom = 55 + i * 30 + 4;
				g.setColor(255, 255, 255);
				g.fillTriangle(leftTop, bottom, leftTop, bottom - 10,
						leftTop - 5, bottom - 5);
				int right = canvasWidth / 2 + totalDrawnWidth / 2;
				g.fillTriangle(right, bottom, right, bottom - 10, right + 5,
						bottom - 5);
			}

			drawText(backLabel, smallFontWhiteImage, 54, 8, canvasHeight - 30, Graphics.BOTTOM,
					Graphics.LEFT, g);
			// The right label pairs with -7, which starts the quick race from this screen.
			drawText(playLabel, smallFontWhiteImage, 54, canvasWidth - 8, canvasHeight - 30,
					Graphics.BOTTOM, Graphics.RIGHT, g);

		} else if (menuState == 4) {

			// карьера

			g.drawImage(captionImage, canvasWidth / 2, 10, Graphics.TOP
					| Graphics.HCENTER);
			g.drawImage(careerPictoImage, canvasWidth / 2
					+ captionImage.getWidth() / 2, 10, Graphics.TOP
					| Graphics.RIGHT);

			drawText(captionNames[2], fontWhiteImage, 33, canvasWidth / 2, 10,
					Graphics.TOP, Graphics.HCENTER, g);

			// Career items use the measured width, like the main menu, but start at y = 70.
			for (int i = 0; i < currentMenu.length; i++) {

				if (maxTextWidth < 80) {

					g.drawImage(arrowImage, canvasWidth / 2
							- itemLeftImage.getWidth()
							- arrowImage.getWidth() / 2 + 5, 70 + 30
							* careerIndex, Graphics.VCENTER
							| Graphics.HCENTER);

					g.drawImage(itemLeftImage, canvasWidth / 2, 70 + i * 30,
							Graphics.VCENTER | Graphics.RIGHT);

					g.drawImage(itemRightImage, canvasWidth / 2, 70 + i
							* 30, Graphics.VCENTER | Graphics.LEFT);

				} else {

					int repeat = (maxTextWidth - 80) / 10 + 1;
					int totalDrawnWidth = 80 + repeat * 10;

					g
							.drawImage(arrowImage, canvasWidth / 2
									- totalDrawnWidth / 2
									- arrowImage.getWidth() / 2 + 5, 70 + 30
									* careerIndex, Graphics.VCENTER
									| Graphics.HCENTER);

					g.drawImage(itemLeftImage, canvasWidth / 2
							- totalDrawnWidth / 2, 70 + i * 30,
							Graphics.VCENTER | Graphics.LEFT);

					for (int it = 0; it < repeat; it++) {
						g.drawImage(itemCenterImage, canvasWidth / 2
								- totalDrawnWidth / 2 + 40 + it * 10,
								70 + i * 30, Graphics.VCENTER | Graphics.LEFT);
					}
					g.drawImage(itemRightImage, canvasWidth / 2 - totalDrawnWidth
							/ 2 + 40 + repeat * 10, 70 + i * 30,
							Graphics.VCENTER | Graphics.LEFT);

				}

				// The "!" marks are drawn at y = 100 and 160, the rows of the diary and spare
				// parts items. Being inside the loop, they are drawn once per item at the same
				// spot.
				drawText(currentMenu[i], fontImage, 33, canvasWidth / 2, 70 + i
						* 30, Graphics.VCENTER, Graphics.HCENTER, g);

				// знак "!" у дневника и запчастей
				if (showDiaryMark)
					g.drawImage(warningImage, canvasWidth - 15, 100,
							Graphics.VCENTER | Graphics.HCENTER);

				if (showPartsMark)
					g.drawImage(warningImage, canvasWidth - 15, 160,
							Graphics.VCENTER | Graphics.HCENTER);

			}

			drawText(backLabel, smallFontWhiteImage, 54, 8, canvasHeight - 30, Graphics.BOTTOM,
					Graphics.LEFT, g);

		}

		else if (menuState == 5) {

			// автосалон

			for (int i = 0; i < carMeshes.length; i++) {
				// Only the car on show in the dealer is rendered, even though every car mesh is in
				// the world.
				if (i == carSelectIndex) {
					carMeshes[i].setRenderingEnable(true);
				} else {
					carMeshes[i].setRenderingEnable(false);
				}
			}

			// The 3D pass is bound, rendered and released before any 2D drawing, so the caption
			// and text appear over the scene.
			renderer3D.bindTarget(g);
			renderer3D.setViewport(0, 0, 240, 320);

			// Each frame turns the shown car another degree about Z, which makes it spin while the
			// screen is open.
			carMeshes[carSelectIndex].postRotate(1, 0, 0, 1);

			renderer3D.render(world);
			renderer3D.releaseTarget();

			g.drawImage(captionImage, canvasWidth / 2, 10, Graphics.TOP
					| Graphics.HCENTER);

			g.drawImage(carPictoImage, canvasWidth / 2
					+ captionImage.getWidth() / 2, 10, Graphics.TOP
					| Graphics.RIGHT);

			drawText(captionNames[3], fontWhiteImage, 33, canvasWidth / 2, 10,
					Graphics.TOP, Graphics.HCENTER, g);

			// стрелки

			g.setColor(255, 255, 255);

			// These triangles mark that LEFT and RIGHT browse the cars.
			g.fillTriangle(20, 47, 20, 57, 15, 52);
			g.fillTriangle(220, 47, 220, 57, 225, 52);

			drawText(carNames[carSelectIndex], fontWhiteImage, 33, canvasWidth / 2,
					52, Graphics.VCENTER, Graphics.HCENTER, g);

			for (int i = 0; i < carStatNames.length; i++) {

				drawText(carStatNames[i] + ":", smallFontWhiteImage, 54, canvasWidth
						/ 2 + 60, 85 + i * 12, Graphics.TOP, Graphics.RIGHT,
						g);

				// каждая единица характеристики - 4 пикселя
				g.fillRect(canvasWidth / 2 + 62, 89 + i * 12, 4
						* (int) carStats[carSelectIndex][i], 5);

			}

			// иконка и цена машины
			g.drawImage(bugzImage, 20, 60, Graphics.TOP | Graphics.LEFT);

			// The price is shown next to the bugz icon, and the player's money next to the koshel
			// icon below it.
			drawText(":" + carPrices[carSelectIndex], smallFontWhiteImage, 54, 35, 65,
					Graphics.TOP, Graphics.LEFT, g);

			// иконка и деньги игрока

			g.drawImage(koshelImage, 20, 80, Graphics.TOP | Graphics.LEFT);

			drawText(":" + Integer.toString(money), smallFontWhiteImage, 54, 35, 85,
					Graphics.TOP, Graphics.LEFT, g);

			drawText(backLabel, smallFontWhiteImage, 54, 8, canvasHeight - 30, Graphics.BOTTOM,
					Graphics.LEFT, g);

			// если машина не куплена и хватает денег - показываем "купить"

			boolean carIsOwned = false;
			for (int oc = 0; oc < ownedCars.length; oc++) {
				if (ownedCars[oc].equalsIgnoreCase(carNames[carSelectIndex])) {
					carIsOwned = true;
					break;
				}
			}

			// The buy label appears under the same condition that -7 checks before buying.
			if (!carIsOwned && money >= carPrices[carSelectIndex]) {

				drawText(buyLabel, smallFontWhiteImage, 54, canvasWidth - 8, canvasHeight
						- 30, Graphics.BOTTOM, Graphics.RIGHT, g);

			}

		}

		else if (menuState == 6) {

			// дневник

			g.drawImage(captionImage, canvasWidth / 2, 10, Graphics.TOP
					| Graphics.HCENTER);

			g.drawImage(diaryPictoImage, canvasWidth / 2
					+ captionImage.getWidth() / 2, 10, Graphics.TOP
					| Graphics.RIGHT);

			drawText(captionNames[4], fontWhiteImage, 33, canvasWidth / 2, 10,
					Graphics.TOP, Graphics.HCENTER, g);

			int loc_x = 20;
			int loc_y = 35;

			g.setColor(255, 255, 255);
			g.fillTriangle(loc_x, loc_y, loc_x, loc_y + 10, loc_x - 5, loc_y + 5);
			g.fillTriangle(canvasWidth - loc_x, loc_y, canvasWidth - loc_x, loc_y
					+ 10, canvasWidth - loc_x + 5, loc_y + 5);

			// Pages are numbered from 1 on screen, while diaryPage counts from 0.
			drawText(pageLabel + Integer.toString(diaryPage + 1), smallFontWhiteImage,
					54, canvasWidth / 2, 40, Graphics.VCENTER, Graphics.HCENTER, g);

			// если текст помещается в область показа - выводим весь,
			// иначе выводим видимую часть с учетом прокрутки

			int hloc = 20;
			// Uzbek diary lines start at x = 5.
			if (languageCode == 1)
				hloc = 5;

			// The diary uses the same fit test, visible window and down marker as the help screen,
			// within the 60..220 band.
			if (diaryTexts[diaryPage].length * smallFontWhiteImage.getHeight() < helpAreaBottom
					- helpAreaTop) {

				for (int i = 0; i < diaryTexts[diaryPage].length; i += 1) {

					drawText(diaryTexts[diaryPage][i], smallFontWhiteImage, 54, hloc,
							helpAreaTop + i * smallFontWhiteImage.getHeight(),
							Graphics.TOP, Graphics.LEFT, g);
				}

			} else {

				int lastLine = (helpAreaBottom - helpAreaTop)
						/ smallFontWhiteImage.getHeight();

				lastLine = lastLine + diaryScroll;

				if (lastLine >= diaryTexts[diaryPage].length) {
					lastLine = diaryTexts[diaryPage].length - 1;
				}

				for (int i = diaryScroll; i <= lastLine; i += 1) {
					drawText(diaryTexts[diaryPage][i], smallFontWhiteImage, 54, hloc,
							helpAreaTop
									+ (i - diaryScroll)
									* smallFontWhiteImage.getHeight(), Graphics.TOP,
							Graphics.LEFT, g);
				}

				if ((diaryTexts[diaryPage].length - diaryScroll - 1)
						* smallFontWhiteImage.getHeight() > helpAreaBottom
						- helpAreaTop) {
					// текст можно прокрутить дальше

					g.fillTriangle(200, 235, 210, 235, 205, 240);

				}

			}

			drawText(backLabel, smallFontWhiteImage, 54, 8, canvasHeight - 30, Graphics.BOTTOM,
					Graphics.LEFT, g);

		} else if (menuState == 7) {

			// запчасти

			g.drawImage(captionImage, canvasWidth / 2, 10, Graphics.TOP
					| Graphics.HCENTER);

			g.drawImage(sparePartsPictoImage, canvasWidth / 2
					+ captionImage.getWidth() / 2, 10, Graphics.TOP
					| Graphics.RIGHT);

			// The caption is the spare parts item from the career menu.
			drawText(careerMenuItems[3], fontWhiteImage, 33, canvasWidth / 2, 10,
					Graphics.TOP, Graphics.HCENTER, g);

			// With no part available, only the two-line message and the back label are drawn.
			if (sparePartMaxIndex >= 0) {

				int loc_x = 20;
				int loc_y = 35;

				// стрелки
				g.setColor(255, 255, 255);
				g.fillTriangle(loc_x, loc_y + 12, loc_x, loc_y + 22, loc_x - 5,
						loc_y + 17);
				g.fillTriangle(canvasWidth - loc_x, loc_y + 12, canvasWidth - loc_x,
						loc_y + 22, canvasWidth - loc_x + 5, loc_y + 17);

				// The header shows the label, then "n/m" for the selected part out of those
				// available. With one part available this reads "1/1".
				drawText(partLabel, smallFontWhiteImage, 54, canvasWidth / 2, 40, Graphics.VCENTER,
						Graphics.HCENTER, g);

				// номер детали из общего числа

				drawText(Integer.toString(sparePartIndex + 1) + "/"
						+ Integer.toString(sparePartMaxIndex + 1), smallFontWhiteImage,
						50, canvasWidth / 2, 40 + 14, Graphics.VCENTER, Graphics.HCENTER,
						g);

				// иконка и цена запчасти

				g.drawImage(bugzImage, 20, 60, Graphics.TOP | Graphics.LEFT);
				drawText(":" + sparePartPrices[sparePartIndex], smallFontWhiteImage,
						54, 35, 65, Graphics.TOP, Graphics.LEFT, g);

				// иконка и деньги игрока
				g.drawImage(koshelImage, 20, 80, Graphics.TOP | Graphics.LEFT);
				drawText(":" + Integer.toString(money), smallFontWhiteImage, 54, 35,
						85, Graphics.TOP, Graphics.LEFT, g);

				// если запчасть куплена
				if (sparePartsOwned[sparePartIndex]) {
					// The detail icon shows ownership. The buy label appears only for an unowned
					// part the player can afford, matching the -7 check.
					g.drawImage(oldDetailImage, 140, 31, Graphics.TOP
							| Graphics.LEFT);
				} else {
					g.drawImage(newDetailImage, 140, 31, Graphics.TOP
							| Graphics.LEFT);

					// если хватает денег
					if (money >= sparePartPrices[sparePartIndex]) {
						drawText(buyLabel, smallFontWhiteImage, 54, canvasWidth - 8,
								canvasHeight - 30, Graphics.BOTTOM, Graphics.RIGHT, g);
					}

				}

				// The part's name is drawn in the large font just above the description band.
				drawText(sparePartNames[sparePartIndex], fontWhiteImage, 33,
						canvasWidth / 2, 95, Graphics.TOP, Graphics.HCENTER, g);

				// A description that fits in 105 pixels is drawn whole.
				if (sparePartTexts[sparePartIndex].length
						* smallFontWhiteImage.getHeight() < sparePartsAreaBottom
						- sparePartsAreaTop) {

					for (int i = 0; i < sparePartTexts[sparePartIndex].length; i += 1) {

						drawText(sparePartTexts[sparePartIndex][i],
								smallFontWhiteImage, 54, 20, sparePartsAreaTop + i
										* smallFontWhiteImage.getHeight(), Graphics.TOP,
								Graphics.LEFT, g);
					}

				} else {

					// Longer descriptions show only the lines from index 0 that fit in the band
					// plus one, since no scroll offset is applied.
					int lastLine = (sparePartsAreaBottom - sparePartsAreaTop)
							/ smallFontWhiteImage.getHeight();

					lastLine = lastLine + 0;

					if (lastLine >= sparePartTexts[sparePartIndex].length) {
						lastLine = sparePartTexts[sparePartIndex].length - 1;
					}

					for (int i = 0; i <= lastLine; i += 1) {
						drawText(sparePartTexts[sparePartIndex][i],
								smallFontWhiteImage, 54, 20, sparePartsAreaTop + i
										* smallFontWhiteImage.getHeight(), Graphics.TOP,
								Graphics.LEFT, g);
					}

					// The down marker appears when the description is longer than the band holds.
					if ((sparePartTexts[sparePartIndex].length - 1)
							* smallFontWhiteImage.getHeight() > sparePartsAreaBottom
							- sparePartsAreaTop) {

						g.fillTriangle(200, 235, 210, 235, 205, 240);

					}

				}

			} else {

				// The message is split in two lines placed around the vertical centre of the
				// screen.
				drawText(noSparePartsText1, fontWhiteImage, 33, canvasWidth / 2,
						canvasHeight / 2 - 15, Graphics.TOP, Graphics.HCENTER,
						g);
				drawText(noSparePartsText2, fontWhiteImage, 33, canvasWidth / 2,
						canvasHeight / 2 + fontWhiteImage.getHeight(),
						Graphics.TOP, Graphics.HCENTER, g);

			}

			drawText(backLabel, smallFontWhiteImage, 54, 8, canvasHeight - 30, Graphics.BOTTOM,
					Graphics.LEFT, g);

		}

		else if (menuState == 8) {

			// гараж: рисуем выбранную машину
			int carId = indexOfCar(ownedCars[ownedCarIndex], carNames);

			// The garage shows the owned car's mesh, found by name in carNames.
			for (int i = 0; i < carMeshes.length; i++) {
				if (i == carId) {
					carMeshes[i].setRenderingEnable(true);
				} else {
					carMeshes[i].setRenderingEnable(false);
				}
			}

			renderer3D.bindTarget(g);
			renderer3D.setViewport(0, 0, 240, 320);

			// As in the dealer, the car spins one degree per frame about Z.
			carMeshes[carId].postRotate(1, 0, 0, 1);

			renderer3D.render(world);
			renderer3D.releaseTarget();

			g.drawImage(captionImage, canvasWidth / 2, 10, Graphics.TOP
					| Graphics.HCENTER);

			g.drawImage(garagePictoImage, canvasWidth / 2
					+ captionImage.getWidth() / 2, 10, Graphics.TOP
					| Graphics.RIGHT);

			drawText(careerMenuItems[2], fontWhiteImage, 33, canvasWidth / 2, 10,
					Graphics.TOP, Graphics.HCENTER, g);

			// стрелки

			g.setColor(255, 255, 255);

			g.fillTriangle(20, 47, 20, 57, 15, 52);
			g.fillTriangle(220, 47, 220, 57, 225, 52);

			drawText(ownedCars[ownedCarIndex], fontWhiteImage, 33, canvasWidth / 2,
					52, Graphics.VCENTER, Graphics.HCENTER, g);

			// характеристики
			for (int i = 0; i < carStatNames.length; i++) {

				g.setColor(255, 255, 255);

				drawText(carStatNames[i] + ":", smallFontWhiteImage, 54, canvasWidth
						/ 2, 85 + i * 12, Graphics.TOP, Graphics.RIGHT, g);

				// Garage bars start at x = 122, 4 pixels per truncated stat unit, with the label
				// right-aligned to the screen centre.
				g.fillRect(canvasWidth / 2 + 2, 89 + i * 12, 4
						* (int) carStats[carId][i], 5);

				// прибавка от купленных запчастей - красным

				g.setColor(255, 0, 0);

				// Each owned part of this car adds one red 4-pixel segment after the bar. For car
				// 0, part 0 extends row 1 and part 1 extends row 0.
				if (ownedCars[ownedCarIndex].equalsIgnoreCase(carNames[0])) {

					if (sparePartsOwned[0] && i == 1) {

						g.fillRect(canvasWidth / 2 + 2 + 4
								* (int) carStats[carId][i], 89 + i * 12, 4, 5);

					}

					if (sparePartsOwned[1] && i == 0) {

						g.fillRect(canvasWidth / 2 + 2 + 4
								* (int) carStats[carId][i], 89 + i * 12, 4, 5);

					}

				}

				if (ownedCars[ownedCarIndex].equalsIgnoreCase(carNames[1])) {

					if (sparePartsOwned[2] && i == 2) {

						g.fillRect(canvasWidth / 2 + 2 + 4
								* (int) carStats[carId][i], 89 + i * 12, 4, 5);

					}

					if (sparePartsOwned[3] && i == 1) {

						g.fillRect(canvasWidth / 2 + 2 + 4
								* (int) carStats[carId][i], 89 + i * 12, 4, 5);

					}

					if (sparePartsOwned[4] && i == 0) {

						g.fillRect(canvasWidth / 2 + 2 + 4
								* (int) carStats[carId][i], 89 + i * 12, 4, 5);

					}

				}

				if (ownedCars[ownedCarIndex].equalsIgnoreCase(carNames[2])) {

					if (sparePartsOwned[5] && i == 1) {

						g.fillRect(canvasWidth / 2 + 2 + 4
								* (int) carStats[carId][i], 89 + i * 12, 4, 5);

					}

					if (sparePartsOwned[6] && i == 0) {

						g.fillRect(canvasWidth / 2 + 2 + 4
								* (int) carStats[carId][i], 89 + i * 12, 4, 5);

					}

				}

			}

			// палитра цветов и указатель выбранного цвета

			for (int i = 0; i < carColors.length; i++) {
				// The white pointer sits beside the selected colour at y = 85 + 15 × index. Each
				// swatch is a 10-pixel square, 15 pixels below the last.
				g.setColor(0xffffffff);
				g.fillTriangle(201, 85 + ownedCarColors[ownedCarIndex] * 15, 201,
						85 + ownedCarColors[ownedCarIndex] * 15 + 10, 206, 90
								+ ownedCarColors[ownedCarIndex] * 15);

				g.setColor(carColors[i]);
				g.fillRect(210, 85 + i * 15, 10, 10);
			}

			drawText(backLabel, smallFontWhiteImage, 54, 8, canvasHeight - 30, Graphics.BOTTOM,
					Graphics.LEFT, g);

		} else if (menuState == 9) {

			// выбор соревнования: трасса выбранной гонки
			trackMesh.getAppearance(0).setTexture(
					0,
					trackTextures[raceTrackIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]]);
			// The texture of the selected competition's track is swapped in every frame, and
			// REPLACE blending is set on it again.
			trackMesh.getAppearance(0).getTexture(0).setBlending(
					Texture2D.FUNC_REPLACE);

			// трасса видна только для открытой лиги
			if (raceUnlockedLevel[raceSelectIndex] >= 0)
				trackMesh.setRenderingEnable(true);
			else
				trackMesh.setRenderingEnable(false);

			renderer3D.bindTarget(g);
			renderer3D.setViewport(0, 0, 240, 320);

			// Rotation builds up by a degree each frame. setTranslation replaces the position each
			// time, at x = 8 for Uzbek and x = 5 otherwise.
			trackMesh.postRotate(1, 0, 0, 1);
			if (languageCode == 1) {
				trackMesh.setTranslation(8, 0, 8);
			} else
				trackMesh.setTranslation(5, 0, 8);

			renderer3D.render(world);
			renderer3D.releaseTarget();

			// заголовок

			g.drawImage(captionImage, canvasWidth / 2, 10, Graphics.TOP
					| Graphics.HCENTER);

			g.drawImage(competitionsPictoImage, canvasWidth / 2
					+ captionImage.getWidth() / 2, 10, Graphics.TOP
					| Graphics.RIGHT);

			drawText(careerMenuItems[0], fontWhiteImage, 33, canvasWidth / 2, 10,
					Graphics.TOP, Graphics.HCENTER, g);

			// стрелки

			g.setColor(255, 255, 255);

			// These triangles mark that LEFT and RIGHT switch the league.
			g.fillTriangle(20, 47, 20, 57, 15, 52);
			g.fillTriangle(220, 47, 220, 57, 225, 52);

			// название лиги, закрытая лига - серым

			if (raceUnlockedLevel[raceSelectIndex] >= 0)
				drawText(ligaNames[raceSelectIndex], smallFontWhiteImage, 54, canvasWidth
						/ 2, 52, Graphics.VCENTER, Graphics.HCENTER, g);
			else
				drawText(ligaNames[raceSelectIndex], smallFontGreyImage, 54, canvasWidth
						/ 2, 52, Graphics.VCENTER, Graphics.HCENTER, g);

			// список соревнований лиги

			for (int i = 0; i < ligaCompetitions[raceSelectIndex].length; i++) {

				if (raceUnlockedLevel[raceSelectIndex] >= 0) {

					// The selection triangle follows the selected level at y = 72 + 15 × level. It
					// is drawn only for an unlocked league.
					g.fillTriangle(15, 72 + 15 * raceLevelIndex[raceSelectIndex], 15, 72
							+ 15 * raceLevelIndex[raceSelectIndex] + 10, 20, 72 + 15
							* raceLevelIndex[raceSelectIndex] + 5);

				}

				String competitionName = ligaCompetitions[raceSelectIndex][i];

				// Competitions up to the unlocked level are drawn in white, and a completed one
				// gets a tick placed about 6 pixels per character after its name.
				if (i <= this.raceUnlockedLevel[raceSelectIndex]) {

					drawText(competitionName, smallFontWhiteImage, 54, 30, 77 + i * 15,
							Graphics.VCENTER, Graphics.LEFT, g);

					if (raceCompleted[raceSelectIndex][i]) {

						g.drawImage(markImage, 32 + competitionName.length() * 6,
								77 + i * 15, Graphics.VCENTER | Graphics.LEFT);

					}

				} else {
					// недоступное соревнование рисуем серым шрифтом

					drawText(competitionName, smallFontGreyImage, 54, 30, 77 + i * 15,
							Graphics.VCENTER, Graphics.LEFT, g);

				}

			}

			// Race details (name, track, type, money, entry cost and winnings) are shown only for
			// an unlocked league.
			if (raceUnlockedLevel[raceSelectIndex] >= 0) {

				// название текущей гонки

				drawText(ligaCompetitions[raceSelectIndex][raceLevelIndex[raceSelectIndex]],
						fontWhiteImage, 33, canvasWidth - 5, 155, Graphics.TOP,
						Graphics.RIGHT, g);

				// и название трассы

				drawText(trackNames[raceTrackIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]],
						smallFontWhiteImage, 54, canvasWidth - 5, 155 - 8,
						Graphics.VCENTER, Graphics.RIGHT, g);

				// тип гонки

				drawText(raceTypeLabel, smallFontWhiteImage, 54, 130, 180, Graphics.VCENTER,
						Graphics.RIGHT, g);

				// The label comes from careerRaceTypeNames, chosen by the raceType entry of the
				// selected competition.
				drawText(careerRaceTypeNames[raceType[raceSelectIndex][raceLevelIndex[raceSelectIndex]]],
						smallFontWhiteImage, 54, 130, 180, Graphics.VCENTER,
						Graphics.LEFT, g);

				// счет

				drawText(accountLabel, smallFontWhiteImage, 54, 130, 195, Graphics.VCENTER,
						Graphics.RIGHT, g);

				drawText(Integer.toString(money), smallFontWhiteImage, 54, 130, 195,
						Graphics.VCENTER, Graphics.LEFT, g);

				// ставка

				drawText(stakeLabel, smallFontWhiteImage, 54, 130, 210, Graphics.VCENTER,
						Graphics.RIGHT, g);

				drawText(Integer.toString(raceEntryCost[raceSelectIndex][raceLevelIndex[raceSelectIndex]]),
						smallFontWhiteImage, 54, 130, 210, Graphics.VCENTER,
						Graphics.LEFT, g);

				// выигрыш

				drawText(winningsLabel, smallFontWhiteImage, 54, 130, 225, Graphics.VCENTER,
						Graphics.RIGHT, g);

				drawText(Integer.toString(raceWinnings[raceSelectIndex][raceLevelIndex[raceSelectIndex]]),
						smallFontWhiteImage, 54, 130, 225, Graphics.VCENTER,
						Graphics.LEFT, g);

			}

			drawText(backLabel, smallFontWhiteImage, 54, 8, canvasHeight - 30, Graphics.BOTTOM,
					Graphics.LEFT, g);

			// если хватает денег и нужная машина куплена

			if (money >= raceEntryCost[raceSelectIndex][raceLevelIndex[raceSelectIndex]]) {

				// The race label appears under the same two conditions that -7 checks: enough
				// money and the required car owned.
				boolean carIsOwned = false;
				for (int oc = 0; oc < ownedCars.length; oc++) {
					if (ownedCars[oc]
							.equalsIgnoreCase(carNames[raceCarIds[raceSelectIndex][raceLevelIndex[raceSelectIndex]]])) {
						carIsOwned = true;
					}
				}

				if (carIsOwned) {

					drawText(raceLabel, smallFontWhiteImage, 54, canvasWidth - 8, canvasHeight
							- 30, Graphics.BOTTOM, Graphics.RIGHT, g);

				}

			}

		}

		// освобождение памяти
		Runtime.getRuntime().gc();

	}

}
