/*
 * Base full-screen canvas whose subclasses override the empty hooks; run calls onCreate, onStart
 * and onEnter in that order and turns any exception into an on-screen error view. Key events
 * arrive through the canvas callbacks and are mapped to small internal codes, which are queued in
 * a four-slot ring and mirrored as bits in keyState. A caller's loop uses pollKey to take one
 * queued code into pendingKey and copy the held bits into heldKeys. Layout offsets, input state
 * and command state are static, so all instances share them.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable, GameConstants, BoardLayout {

  static boolean paused = false;
  public static int screenWidth;
  public static int screenHeight;
  public static int offsetX;
  public static int offsetY;
  protected static int heldKeys;
  protected static int pendingKey;
  private static int keyState = 0;
  private static Command leftCommand;
  private static Command rightCommand;
  private static boolean commandsVisible;
  private static int commandMode = 2;
  static int[] keyQueue = new int[4];
  static int queueHead = 0;
  static int queueTail = 0;
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  static boolean errorShown = false;
  static String errorText;
  
  GameScreen() {
    computeLayout();
  }

  /**
   * Centres a 176 by 171 board with a 26-pixel command bar below it; a 176 by 208 screen gives
   * offsetX 0 and offsetY (208 - 197) / 2 = 5.
   */
  private void computeLayout() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    offsetX = (screenWidth - 176) / 2;
    offsetY = (screenHeight - 171 - 26) / 2; // Adjusted for command bar height
  }

  protected void hideNotify() {
    onHide();
  }

  protected void showNotify() {
    onShow();
  }

  protected void onHide() {
  }

  protected void onShow() {
  }

  public void run() {
    try {
      this.onCreate();
      this.onStart();
      this.onEnter();
    } catch (Exception ex) {
      // Show the error text until the select key (7) is pressed
      for (errorText = ex.toString(); true; this.repaintNow()) {
        this.pollKey();
        if (pendingKey == 7) {
          break;
        }

        errorShown = true;
      }
    }

  }

  protected void repaintNow() {
    repaint();
    serviceRepaints();
  }

  protected void onCreate() {
  }

  protected void onStart() {
  }

  protected void onEnter() {
  }

  protected void paint(Graphics graphics) {
    if (errorShown) {
      this.drawError(graphics);
    } else {
      this.drawScene(graphics);
      if (commandsVisible) {
        drawCommands(graphics, leftCommand, rightCommand);
      }
    }

  }

  /**
   * Splits the text into 20-character rows down the left edge; a 45-character message prints as
   * 20, 20 and 5 characters, and one of exactly 20 stays on one row.
   */
  public void drawError(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    graphics.setColor(16777215);
    String errorMessage = errorText;
    int lineY = 4;
    int offset = 0;
    int lineLength = errorMessage.length();
    int lineLimit = 20;
    graphics.setFont(smallFont);

    while (lineLength > lineLimit) {
      graphics.drawString(errorMessage.substring(offset, offset + 20), 0, lineY, Graphics.TOP | Graphics.LEFT);
      offset += 20;
      lineY += smallFont.getHeight();
      lineLength -= 20;
    }

    graphics.drawString(errorMessage.substring(offset), 0, lineY, Graphics.TOP | Graphics.LEFT);
  }

  protected void drawScene(Graphics graphics) {
  }

  /**
   * Each press is queued once and sets bit 1 << code, so heldKeys bits run from 2 to 512.
   */
  protected synchronized void keyPressed(int keyCode) {
    int mapped = mapKeyCode(keyCode);
    if (mapped != 0) {
      enqueueKey(mapped);
      keyState |= 1 << mapped;
    }
  }

  protected synchronized void keyReleased(int keyCode) {
    int mapped = mapKeyCode(keyCode);
    if (mapped != 0) {
      keyState &= ~(1 << mapped);
    }
  }

  /**
   * Repeats only keep the held bit set and add nothing to the queue, so holding a key yields one
   * queued press.
   */
  protected synchronized void keyRepeated(int keyCode) {
    int mapped = mapKeyCode(keyCode);
    if (mapped != 0) {
      keyState |= 1 << mapped;
    }
  }

  /**
   * Takes at most one queued press per call; pendingKey is 0 when the queue is empty.
   */
  protected void pollKey() {
    int key = dequeueKey();
    heldKeys = keyState;
    pendingKey = 0;
    if (key != 0) {
      pendingKey = key;
    }

  }

  /**
   * Moving the head onto the tail empties the ring without clearing its slots.
   */
  protected void resetInput() {
    queueHead = queueTail;
    keyState = 0;
    heldKeys = 0;
    pendingKey = 0;
  }

  /**
   * Masking with 3 wraps the index inside the four-slot array; equal head and tail mean empty.
   */
  private int dequeueKey() {
    if (queueHead == queueTail) {
      return 0;
    } else {
      int value = keyQueue[queueHead++];
      queueHead &= 3;
      return value;
    }
  }

  /**
   * (tail - head) & 3 is the number of queued keys, so a press is kept only while fewer than two
   * are waiting; with head 3 and tail 0 the count is 1 and the key is stored.
   */
  private void enqueueKey(int keyCode) {
    int currentHead = queueHead & 3;
    if ((queueTail - currentHead & 3) < 2) {
      keyQueue[queueTail++] = keyCode;
      queueTail &= 3;
    }

  }

  /**
   * Returns 0 for unlisted codes, which callers skip. Digits 2, 8, 4 and 6 give the same codes as
   * -1, -2, -3 and -4, digit 5 matches -5 and -10 as 7, star gives 8, and pound and the remaining
   * digits all give 9.
   */
  private synchronized int mapKeyCode(int keyCode) {
    int returnValue = 0;
    switch (keyCode) {
      case -10:
        returnValue = 7;
        break;
      case -7:
        returnValue = 2;
        break;
      case -6:
        returnValue = 1;
        break;
      case -5:
        returnValue = 7;
        break;
      case -4:
        returnValue = 6;
        break;
      case -3:
        returnValue = 5;
        break;
      case -2:
        returnValue = 4;
        break;
      case -1:
        returnValue = 3;
        break;
      case KEY_POUND:
        returnValue = 9;
        break;
      case KEY_STAR:
        returnValue = 8;
        break;
      case KEY_NUM0:
        returnValue = 9;
        break;
      case KEY_NUM1:
        returnValue = 9;
        break;
      case KEY_NUM2:
        returnValue = 3;
        break;
      case KEY_NUM3:
        returnValue = 9;
        break;
      case KEY_NUM4:
        returnValue = 5;
        break;
      case KEY_NUM5:
        returnValue = 7;
        break;
      case KEY_NUM6:
        returnValue = 6;
        break;
      case KEY_NUM7:
        returnValue = 9;
        break;
      case KEY_NUM8:
        returnValue = 4;
        break;
      case KEY_NUM9:
        returnValue = 9;
    }

    return returnValue;
  }

  /**
   * Does nothing when both commands are unchanged; in command mode 1 the existing right command is
   * kept whatever is passed.
   */
  public void setCommands(Command left, Command right) {
    if (left != leftCommand || right != rightCommand) {
      commandsVisible = false;
      if (commandMode == 1) {
        right = rightCommand;
      }

      if (left == leftCommand) {
        rightCommand = right;
      } else {
        leftCommand = left;
        rightCommand = right;
      }

      commandsVisible = true;
    }
  }

  public Command getCommand(boolean isLeft) {
    return isLeft ? leftCommand : rightCommand;
  }

  private void drawCommands(Graphics graphics, Command left, Command right) {
    // Clips to the bottom 26 rows so the bar cannot draw over the scene.
    graphics.setClip(0, screenHeight - 26, screenWidth, 26);
    
  
    graphics.setColor(0); // Black background
    graphics.fillRect(0, screenHeight - 26, screenWidth, 26);
    graphics.setFont(smallFont);
   
    if (left != null) {
      // The black shadow sits one pixel down and right of the white label.
      graphics.setColor(0); // Shadow
      graphics.drawString(left.getLabel(), 3, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
      graphics.setColor(16777215); // White text
      graphics.drawString(left.getLabel(), 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
    }
    
    if (right != null) {
      graphics.setColor(0); // Shadow
      graphics.drawString(right.getLabel(), screenWidth - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
      graphics.setColor(16777215); // White text
      graphics.drawString(right.getLabel(), screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
  }
}
