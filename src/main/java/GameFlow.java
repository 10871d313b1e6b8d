import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu flow: opens the screens that Menu builds, draws them and runs their keys.
 */
public final class GameFlow {
    // screen model, written mostly by Menu
    public static TextEntry[] menuItems;
    public static int cursor, scroll, menuType, backState;
    public static int vendorIndex, keepState, visibleItems = 7, screenArg;
    public static boolean needsRefresh;
    public static Object menuReturn, lastMenu;
    // read by GameScreen
    public static int menuStep, menuLevel, softKeyLeft;
    public static boolean pendingAdvanceFlag;
    // images
    public static Image cursorImage, scrollArrows, titleImage;
    // last four digits typed in a menu, as a number
    private static int digits;

    public static final String getText(String key) {
        return key;
    }

    /**
     * Opens a screen and switches to the menu state. Safe to call again on the open screen.
     */
    public static final void openMenu(int screen) {
        open(screen);
        if (GameScreen.state != 8) {
            GameScreen.setState(8);
        }
    }

    /**
     * Like openMenu; the vendor screen 35 takes its stock index from screenArg.
     */
    public static final void goTo(int screen) {
        if (screen == 35) {
            vendorIndex = screenArg;
        }
        openMenu(screen);
    }

    /**
     * The code 3917 opens the Debug screen. Other digits, and the navigation digits that reset
     * the code, go on to the normal key handling.
     */
    public static final boolean handleDigit(int digit) {
        if (digit == 2 || digit == 4 || digit == 5 || digit == 6 || digit == 8) {
            digits = 0;
            return false;
        }
        digits = (digits * 10 + digit) % 10000;
        if (digits != 3917) {
            return false;
        }
        digits = 0;
        open(29);
        return true;
    }

    public static final void menuUp() {
        if (menuType == 5) {
            scrollBy(-1);
            return;
        }
        for (int i = cursor - 1; i >= 0; --i) {
            if (selectable(i)) {
                cursor = i;
                if (scroll > cursor) {
                    scroll = cursor;
                }
                return;
            }
        }
    }

    public static final void menuDown() {
        if (menuType == 5) {
            scrollBy(1);
            return;
        }
        for (int i = cursor + 1; menuItems != null && i < menuItems.length; ++i) {
            if (selectable(i)) {
                cursor = i;
                if (cursor >= scroll + visibleItems) {
                    scroll = cursor - visibleItems + 1;
                }
                return;
            }
        }
    }

    // left and right page through text pages
    public static final void menuLeft() {
        if (menuType == 5) {
            scrollBy(-visibleItems);
        }
    }

    public static final void menuRight() {
        if (menuType == 5) {
            scrollBy(visibleItems);
        }
    }

    public static final void menuSelect() {
        if (menuItems == null || cursor < 0 || cursor >= menuItems.length || (menuType != 5 && !selectable(cursor))) {
            return;
        }
        final int next = Menu.handleCommand(menuStep, cursor);
        if (next == 0) {
            leave();
        }
        else if (next != menuStep) {
            open(next);
        }
    }

    public static final void menuBack() {
        if (backState == 0) {
            leave();
        }
        else if (backState != -1 && backState != menuStep) {
            open(backState);
        }
    }

    /**
     * Draws the current screen. Screens from 20 up sit between the HUD bars; the others fill the
     * view over the title image.
     */
    public static final void drawMenu(Graphics g) {
        int top = 0;
        int height = GameScreen.viewHeight;
        if (menuStep >= 20) {
            top = 20;
            height -= 40;
            g.setColor(-16777216);
            g.fillRect(0, top, GameScreen.viewWidth, height);
        }
        else {
            GameScreen.fillBackground(-16777216);
            if (titleImage != null) {
                g.drawImage(titleImage, GameScreen.centerX, GameScreen.centerY, 3);
            }
        }
        final int count = menuItems == null ? 0 : menuItems.length;
        final boolean scrollBar = count >= 2 && count > visibleItems;
        final int right = GameScreen.centerX + (scrollBar ? 56 : 62);
        int y = top + 2;
        // short lists and dialogs are centred vertically
        if (menuType != 5 && count < visibleItems) {
            y += (visibleItems - count) * 6;
        }
        for (int i = scroll; i < count && i < scroll + visibleItems; ++i, y += 12) {
            final TextEntry item = menuItems[i];
            if (item == null) {
                continue;
            }
            int x = GameScreen.centerX - (menuType == 5 ? 63 : 56);
            if (item.text != null) {
                if ((item.flags & 0x2) != 0) {
                    x = GameScreen.centerX - (item.text.length() * 7 >> 1);
                }
                GameScreen.drawText(g, item.text, x, y, 0);
            }
            if (item.title != null) {
                GameScreen.drawText(g, item.title, right, y, 24);
            }
            if (i == cursor && menuType != 5) {
                g.drawImage(cursorImage, x, y + 10, 40);
            }
        }
        if (scrollBar) {
            GameScreen.drawScrollBar(g, top, height, scroll, Math.min(scroll + visibleItems, count), count);
        }
        pendingAdvanceFlag = menuStep >= 20 && HudRenderer.messageCount > 0;
    }

    // Builds screen n, then puts the cursor on a selectable row and in view.
    private static final void open(int n) {
        Menu.changeScreen(n);
        menuStep = keepState = n;
        menuLevel = menuType;
        softKeyLeft = backState;
        visibleItems = ((n < 20 ? GameScreen.viewHeight : GameScreen.viewHeight - 40) - 4) / 12;
        if (menuType != 5 && menuItems != null && !selectable(cursor)) {
            int i = cursor + 1;
            while (i < menuItems.length && !selectable(i)) {
                ++i;
            }
            if (i >= menuItems.length) {
                i = cursor - 1;
                while (i > 0 && !selectable(i)) {
                    --i;
                }
            }
            cursor = i < 0 ? 0 : i;
        }
        scrollBy(0);
        if (menuType != 5) {
            if (scroll > cursor) {
                scroll = cursor;
            }
            if (cursor >= scroll + visibleItems) {
                scroll = cursor - visibleItems + 1;
            }
        }
    }

    // Leaves the menu for play, unless the command already switched state.
    private static final void leave() {
        if (GameScreen.state == 8) {
            GameScreen.setState(1);
            GameScreen.requestPaint();
        }
        HudRenderer.defaultMessage.setLength(0);
    }

    private static final boolean selectable(int i) {
        return menuItems != null && i >= 0 && i < menuItems.length && menuItems[i] != null && (menuItems[i].flags & 0x1) == 0;
    }

    // Moves scroll by delta, kept within the rows.
    private static final void scrollBy(int delta) {
        final int last = (menuItems == null ? 0 : menuItems.length) - visibleItems;
        scroll += delta;
        if (scroll > last) {
            scroll = last;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }
}
