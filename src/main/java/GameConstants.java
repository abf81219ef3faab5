/**
 * Shared tables of mode, difficulty and rank names, save-record keys and background image resource
 * paths, inherited as constants by any implementing class such as GameScreen, with entries picked
 * by array index.
 */
public interface GameConstants {
  
  public static final String[] GAME_MODES = new String[]{"Power Game" , "Time Game"};
  
  public static final String[] DIFFICULTIES = new String[]{"Normal" , "Hard", "Expert"}; 
  
  
  static final String[] SAVE_KEYS = new String[] {"score", "settings"};
  
  static final String[] RANK_NAMES = new String[] {
    "BABY", "CHILD", "STUDENT", "FREAK",
    "MASTER","DOCTOR","PROFESSOR",
    "KNIGHT", "QUEEN", "KING", "ANGEL",
    "GOD",
  };
  
  static final String[] BACKGROUND_PATHS = new String[] {
    "/BG_00.png", "/BG_01.png", "/BG_02.png", "/BG_03.png",
    "/BG_04.png", "/BG_05.png", "/BG_06.png", "/BG_07.png"
  };
  
}
