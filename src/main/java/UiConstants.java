/**
 * User interface layout constants.
 */
public interface UiConstants {
    /** Layout data of two elements. */
    int[][] BUTTON_LAYOUT = {
        {-230, 130, 130, 130, 3},
        {550, 130, 130, 130, 3}
    };
    /** Layout data of four rows. */
    int[][] ICON_LAYOUT = {
        {-245, 35, 60, 35, 2},
        {-245, 103, 60, 103, 2},
        {-245, 171, 60, 171, 2},
        {-245, 239, 60, 239, 2}
    };
    /** Language names. */
    String[] LANGUAGE_NAMES = {
        "CHINESE", "DUTCH", "ENGLISH", "FRENCH", "GERMAN", "ITALIAN",
        "JAPANESE", "KOREAN", "RUSSIAN", "SPANISH", "VIETNAMES"
    };
    /** Items of the start menu. */
    String[] MENU_ITEMS = {"START", "ABOUT", "EXIT"};
}
