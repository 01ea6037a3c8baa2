/*
 * Writes the resources that WarCanvas reads from the root of the MIDlet jar: res.dat (offset
 * tables, sprites, animations, tile groups, scenes and the data tables), img.dat (the packed
 * images), the splash, title, soft-key and portrait images, and the music a.mid. The build runs
 * it as "java ResourceBuilder.java OUTDIR" before the resources are packed. All art is a blank
 * placeholder: flat-colour shapes, and music that stays silent.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class ResourceBuilder {
    /**
     * Rows by unit type, even types side 0 and odd types side 1. Columns as WarCanvas reads them:
     * movement class (0 infantry, 1 cavalry, 2 chariot), max life, attack, defence, movement
     * points, reach pattern, price. Types 0-3 are the heroes, whose reach for type 2 is set at run
     * time.
     */
    private static final int[][] unitTypes = {
        {0, 100, 48, 26, 15, 1, 0},
        {0, 100, 46, 24, 15, 1, 0},
        {0, 100, 50, 22, 15, 3, 0},
        {0, 100, 42, 22, 15, 0, 0},
        {0, 100, 45, 20, 14, 0, 100},
        {0, 100, 45, 20, 14, 0, 100},
        {0, 100, 40, 12, 14, 2, 120},
        {0, 100, 40, 12, 14, 2, 120},
        {1, 100, 50, 16, 18, 0, 150},
        {1, 100, 50, 16, 18, 0, 150},
        {2, 100, 55, 26, 15, 1, 180},
        {2, 100, 55, 26, 15, 1, 180}
    };
    /**
     * Rows by terrain code: land, road, river, bridge, town, village, mountain, forest, farmland.
     * Columns: base move cost, damage reduction percent, extra cost for cavalry, extra cost for
     * chariots. A cost of 30 or more is out of every unit's reach, so only cavalry crosses rivers,
     * only infantry crosses mountains and chariots stay out of forests. Every unit has the 13
     * points that a town or village not its own costs (3 + 10), so it can occupy one next to it.
     */
    private static final int[][] terrainStats = {
        {3, 10, 1, 1},
        {2, 0, 0, 0},
        {30, 0, -26, 0},
        {2, 30, 0, 0},
        {3, 40, 0, 0},
        {3, 20, 0, 0},
        {6, 30, 30, 30},
        {5, 20, 0, 30},
        {4, 10, 0, 0}
    };
    /**
     * One row of the 23 mapParams per story level (see WarCanvas.mapParams): width, height, start
     * sector, end sector, bends, river, the two scenery weights, towns and villages for side 0,
     * side 1 and neutral, the heroes and extra troops of each side, the starting gold and the map
     * seed. The player is side 1 in levels 0-5 and side 0 in levels 6-11, with both heroes.
     */
    private static final int[][] levelPresets = {
        {9, 9, 0, 0, 2, 2, 0, 0, 6, 6, 1, 1, 0, 1, 1, 1, 1, 3, 1, 1, 0, 100, 101},
        {9, 9, 0, 1, 2, 1, 1, 1, 6, 6, 1, 1, 1, 1, 1, 1, 1, 3, 2, 1, 50, 100, 202},
        {12, 12, 0, 0, 2, 1, 1, 1, 7, 5, 1, 1, 1, 1, 1, 2, 2, 3, 2, 2, 100, 100, 303},
        {12, 12, 0, 2, 2, 0, 0, 0, 5, 7, 1, 1, 1, 1, 1, 2, 3, 3, 2, 2, 100, 100, 404},
        {12, 12, 0, 1, 2, 2, 1, 1, 6, 6, 2, 1, 1, 1, 1, 2, 3, 3, 3, 2, 150, 100, 505},
        {15, 15, 0, 1, 2, 1, 2, 1, 6, 6, 2, 1, 2, 2, 1, 2, 3, 3, 4, 2, 200, 100, 606},
        {9, 9, 0, 0, 2, 2, 0, 0, 6, 6, 1, 1, 0, 1, 1, 1, 3, 1, 1, 1, 100, 0, 707},
        {9, 9, 1, 0, 1, 2, 1, 1, 6, 6, 1, 1, 1, 1, 1, 1, 3, 2, 1, 2, 100, 50, 808},
        {12, 12, 0, 2, 2, 1, 1, 1, 5, 7, 1, 1, 1, 1, 1, 2, 3, 3, 2, 2, 100, 100, 909},
        {12, 12, 0, 0, 2, 0, 1, 1, 7, 5, 1, 1, 1, 1, 1, 2, 3, 3, 2, 3, 100, 150, 1010},
        {15, 15, 0, 2, 2, 2, 1, 1, 6, 6, 1, 2, 2, 1, 2, 2, 3, 3, 2, 4, 100, 200, 1111},
        {15, 15, 0, 0, 2, 2, 2, 1, 6, 6, 1, 2, 2, 1, 2, 2, 3, 3, 3, 5, 100, 250, 1212}
    };
    /**
     * The briefing of each story level: a page a row, the portrait (quadrant 0-3 of /f.png, -1 for
     * none) and the text, where '/' breaks a line. Portraits: 0 \u5357\u5bab\u5fcc, 1 \u59dc\u5a74, 2 \u8499\u82cd, 3 \u59ec\u5a06.
     */
    private static final Object[][][] briefings = {
        {{-1, "\u4e0a\u7bc7\uff1a\u9f50\u56fd\u7bc7//\u79e6\u519b\u4e1c\u51fa\uff0c\u5175\u950b\u76f4\u6307\u9f50\u56fd\u8fb9\u5883\u3002\u4f20\u95fb\u79e6\u5c06\u8499\u82cd\u624b\u4e2d\u63e1\u6709\u9752\u9f99\u5251\u7684\u7ebf\u7d22\u3002"},
            {0, "\u5357\u5bab\u5fcc\uff1a\u79e6\u519b\u5148\u950b\u5df2\u81f3\u57ce\u4e0b\uff0c\u6211\u519b\u867d\u5be1\uff0c\u4e5f\u8981\u5b88\u4f4f\u6b64\u5730\uff01"},
            {1, "\u59dc\u5a74\uff1a\u6211\u968f\u5c06\u519b\u540c\u884c\uff0c\u519b\u4e2d\u4f24\u5175\u5c31\u4ea4\u7ed9\u6211\u5427\u3002"}},
        {{-1, "\u79e6\u519b\u9000\u5b88\u6cb3\u7554\uff0c\u6b32\u51ed\u6cb3\u6d41\u963b\u6211\u519b\u524d\u8fdb\u3002"},
            {0, "\u5357\u5bab\u5fcc\uff1a\u9a91\u5175\u53ef\u4ee5\u6d89\u6c34\uff0c\u5176\u4f59\u5175\u9a6c\u8d70\u6865\u6881\u8fc7\u6cb3\u3002"}},
        {{2, "\u8499\u82cd\uff1a\u9f50\u4eba\u4e0d\u81ea\u91cf\u529b\uff0c\u4f20\u4ee4\u5168\u519b\uff0c\u575a\u5b88\u57ce\u9547\uff01"},
            {1, "\u59dc\u5a74\uff1a\u654c\u519b\u636e\u5b88\u57ce\u9547\uff0c\u6211\u519b\u53ef\u5148\u53d6\u6751\u843d\uff0c\u4ee5\u519c\u7530\u517b\u5175\u3002"}},
        {{-1, "\u9f50\u519b\u6df1\u5165\u79e6\u5883\uff0c\u5c71\u5ddd\u9669\u963b\uff0c\u9053\u8def\u96be\u884c\u3002"},
            {0, "\u5357\u5bab\u5fcc\uff1a\u5c71\u4e2d\u53ea\u6709\u6b65\u5175\u80fd\u8d70\uff0c\u8bf8\u519b\u5c0f\u5fc3\u884c\u4e8b\u3002"}},
        {{3, "\u59ec\u5a06\uff1a\u9752\u9f99\u5251\u5728\u6b64\uff0c\u9f50\u519b\u4f11\u60f3\u593a\u53bb\uff01"},
            {1, "\u59dc\u5a74\uff1a\u59ec\u5a06\u653b\u52bf\u51cc\u5389\uff0c\u5207\u83ab\u4e0e\u5176\u786c\u62fc\u3002"}},
        {{-1, "\u9f50\u519b\u7ec8\u4e8e\u8ffd\u81f3\u79e6\u519b\u5927\u8425\uff0c\u9752\u9f99\u5251\u8fd1\u5728\u773c\u524d\u3002"},
            {0, "\u5357\u5bab\u5fcc\uff1a\u6b64\u6218\u82e5\u80dc\uff0c\u9752\u9f99\u5251\u4fbf\u5f52\u6211\u9f50\u56fd\u6240\u6709\uff01"},
            {2, "\u8499\u82cd\uff1a\u6211\u519b\u7cbe\u9510\u5c3d\u5728\u4e8e\u6b64\uff0c\u6765\u5427\uff01"}},
        {{-1, "\u4e0b\u7bc7\uff1a\u79e6\u56fd\u7bc7//\u9752\u9f99\u5251\u843d\u5165\u9f50\u4eba\u4e4b\u624b\uff0c\u79e6\u738b\u9707\u6012\uff0c\u547d\u8499\u82cd\u4e0e\u59ec\u5a06\u9886\u5175\u4e1c\u5f81\u3002"},
            {2, "\u8499\u82cd\uff1a\u6b64\u6b21\u51fa\u5f81\uff0c\u5b9a\u8981\u593a\u56de\u9752\u9f99\u5251\uff01"},
            {3, "\u59ec\u5a06\uff1a\u672b\u5c06\u613f\u4e3a\u5148\u950b\u3002"}},
        {{-1, "\u9f50\u519b\u5728\u8fb9\u5883\u96c6\u7ed3\uff0c\u6b32\u963b\u79e6\u519b\u4e1c\u8fdb\u3002"},
            {2, "\u8499\u82cd\uff1a\u5148\u5360\u57ce\u9547\uff0c\u518d\u56fe\u8fdb\u53d6\u3002"}},
        {{0, "\u5357\u5bab\u5fcc\uff1a\u79e6\u519b\u6765\u52bf\u6c79\u6c79\uff0c\u5168\u519b\u6b7b\u5b88\u6cb3\u5cb8\uff01"},
            {3, "\u59ec\u5a06\uff1a\u9a91\u5175\u6e21\u6cb3\uff0c\u76f4\u53d6\u654c\u519b\u4fa7\u7ffc\u3002"}},
        {{-1, "\u79e6\u519b\u653b\u5165\u9f50\u5883\uff0c\u9f50\u519b\u636e\u5b88\u5c71\u6797\u3002"},
            {2, "\u8499\u82cd\uff1a\u6218\u8f66\u4e0d\u80fd\u5165\u6797\uff0c\u4ee5\u6b65\u5175\u5f00\u8def\u3002"}},
        {{1, "\u59dc\u5a74\uff1a\u53ea\u8981\u6709\u6211\u5728\uff0c\u9f50\u519b\u4fbf\u4e0d\u4f1a\u5012\u4e0b\u3002"},
            {3, "\u59ec\u5a06\uff1a\u5148\u7834\u5176\u533b\u8005\uff0c\u9f50\u519b\u81ea\u4e71\u3002"}},
        {{-1, "\u79e6\u9f50\u4e24\u519b\u51b3\u6218\u4e8e\u4e34\u6dc4\u57ce\u5916\uff0c\u80dc\u8d1f\u5728\u6b64\u4e00\u4e3e\u3002"},
            {0, "\u5357\u5bab\u5fcc\uff1a\u9752\u9f99\u5251\u4e0e\u7384\u6b66\u76fe\uff0c\u90fd\u4e0d\u80fd\u843d\u5165\u79e6\u4eba\u4e4b\u624b\uff01"},
            {2, "\u8499\u82cd\uff1a\u5168\u519b\u51fa\u51fb\uff01"}}
    };

    private static final List<int[]> sprites = new ArrayList<int[]>();
    private static final List<int[]> composites = new ArrayList<int[]>();
    private static BufferedImage[] atlases;
    /**
     * Packing position per atlas: the next free x, the top of the current row and its height.
     */
    private static int[][] packing;

    private ResourceBuilder() {
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        writePng(dir, "1.png", logo(0x999999));
        writePng(dir, "2.png", logo(0x666666));
        writePng(dir, "g.png", titleImage());
        writePng(dir, "8.png", softKeySheet());
        writePng(dir, "f.png", portraits());
        writeFile(dir, "a.mid", silentMidi());

        atlases = new BufferedImage[3];
        packing = new int[3][3];
        for (int i = 0; i < atlases.length; i++) {
            atlases[i] = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        }
        int[][][] anims = buildAnimations();
        int[][] groups = buildTileGroups();
        byte[][] images = new byte[atlases.length][];
        for (int i = 0; i < atlases.length; i++) {
            images[i] = png(atlases[i]);
        }
        writeFile(dir, "img.dat", imageData(images));
        writeFile(dir, "res.dat", resourceData(images, anims, groups));
    }

    /**
     * Image 0 holds the title and menu pieces (groups 0-3), image 1 the terrain, the units and the
     * combat ground (the two scenes), image 2 the map overlays (groups 4-11).
     */
    private static int[][] buildTileGroups() {
        int[][] groups = new int[12][];
        groups[0] = frames(part(fill(0, 40, 40, 0x336633), 0, 0));
        int corner = fill(0, 6, 6, 0xEEDD99);
        int edge = fill(0, 4, 8, 0xBBAA00);
        groups[1] = frames(part(corner, 0, 0), part(edge, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(edge, 0, 0),
                part(corner, 0, 0));
        int panelCorner = part(fill(0, 10, 10, 0xBBAA00), 0, 0);
        groups[2] = frames(panelCorner, panelCorner, panelCorner, panelCorner);
        // Background tiles are anchored at their top-left corner, so the 32 px grid covers the panel.
        groups[3] = frames(part(fill(0, 32, 32, 0x334455), 16, 16));
        groups[4] = frames(part(outline(2, 24, 24, 0xFFFF00), 0, 0), part(outline(2, 24, 24, 0xFFFFFF), 0, 0));
        groups[5] = frames(part(fill(2, 24, 24, 0x6000FF00), 0, 0), part(fill(2, 24, 24, 0x60FF0000), 0, 0),
                part(fill(2, 24, 24, 0x600088FF), 0, 0));
        int windowCorner = part(fill(2, 6, 6, 0xEEEE00), 0, 0);
        groups[6] = frames(windowCorner, windowCorner, windowCorner, windowCorner, part(fill(2, 16, 16, 0x555522), 8, 8));
        int barEnd = part(fill(2, 3, 10, 0xDDDDDD), 0, 5);
        groups[7] = frames(barEnd, barEnd);
        groups[8] = frames(part(fill(2, 24, 24, 0x80000000), 0, 0));
        groups[9] = frames(part(fill(2, 24, 7, 0x000000), 12, 3));
        groups[10] = frames(part(fill(2, 8, 8, 0x00CCCC), 0, 0), part(fill(2, 8, 8, 0xFF8800), 0, 0),
                part(fill(2, 12, 12, 0x00CCCC), 0, 0), part(fill(2, 12, 12, 0xFF8800), 0, 0));
        groups[11] = frames(part(fill(2, 8, 8, 0xFFFFFF), 0, 0), part(fill(2, 12, 12, 0xFFFF66), 0, 0),
                part(fill(2, 16, 16, 0xFFCC00), 0, 0));
        return groups;
    }

    /**
     * Animations 0-8 are the terrain codes with one variant per cellFlags value they take, 9-20 the
     * unit types (variant 0 on the map, variant 1 the four strike frames of the combat popup) and
     * 21 the ground strip of the popup.
     */
    private static int[][][] buildAnimations() {
        int[][][] anims = new int[22][][];
        int[] colours = {0x88AA55, 0xCCBB88, 0x3366CC, 0x3366CC, 0xAAAAAA, 0xBB9966, 0x776655, 0x226622, 0xDDCC44};
        int[] tiles = new int[9];
        for (int code = 0; code < 9; code++) {
            tiles[code] = part(fill(1, 24, 24, colours[code]), 0, 0);
            anims[code] = new int[][] {frames(tiles[code])};
        }
        anims[1] = same(tiles[1], 7);
        anims[2] = same(tiles[2], 7);
        // A bridge crosses a river running down (flag 0) or across (flag 1).
        int plank = 0x996633;
        anims[3] = new int[][] {frames(composite(tiles[3], part(fill(1, 24, 10, plank), 0, 0))),
            frames(composite(tiles[3], part(fill(1, 10, 24, plank), 0, 0)))};
        // Towns and villages carry a marker in the owner's colour: none, side 0, side 1.
        int[] owners = {part(fill(1, 8, 8, 0xFFFFFF), 6, -6), part(fill(1, 8, 8, 0xCC2222), 6, -6),
            part(fill(1, 8, 8, 0x2244CC), 6, -6)};
        for (int code = 4; code <= 5; code++) {
            anims[code] = new int[3][];
            for (int owner = 0; owner < 3; owner++) {
                anims[code][owner] = frames(composite(tiles[code], owners[owner]));
            }
        }
        int[][] shapes = {{16, 20}, {12, 14}, {10, 18}, {20, 12}, {20, 18}};
        for (int type = 0; type < 12; type++) {
            int colour = type % 2 == 0 ? 0xCC2222 : 0x2244CC;
            int[] shape = shapes[type < 4 ? 0 : type / 2 - 1];
            int body = fill(1, shape[0], shape[1], colour);
            int first = part(body, 0, 0);
            if (type < 4) {
                // Heroes wear a gold mark.
                first = composite(first, part(fill(1, 6, 6, 0xFFCC00), 0, -4));
            }
            int half = shape[1] / 2;
            anims[type + 9] = new int[][] {frames(first), frames(part(body, 0, -half), part(body, 2, -half - 2),
                part(body, 4, -half - 4), part(body, 2, -half - 2))};
        }
        anims[21] = new int[][] {frames(part(fill(1, 24, 12, 0x886644), 0, 66))};
        return anims;
    }

    private static int[][] same(int frame, int variants) {
        int[][] anim = new int[variants][];
        for (int i = 0; i < variants; i++) {
            anim[i] = frames(frame);
        }
        return anim;
    }

    private static int[] frames(int... ids) {
        return ids;
    }

    // sprite << 20 | (dx + 512) << 10 | (dy + 512), drawn centred at (x + dx, y + dy)
    private static int part(int sprite, int dx, int dy) {
        return sprite << 20 | (dx + 512) << 10 | (dy + 512);
    }

    // bit 31 set: the low bits index the composite table
    private static int composite(int... parts) {
        composites.add(parts);
        return 0x80000000 | (composites.size() - 1);
    }

    /**
     * Packs a width x height cell into the atlas, fills it with an ARGB colour (opaque when the
     * alpha byte is 0) and adds it to the sprite table.
     */
    private static int fill(int image, int width, int height, int argb) {
        int[] cell = allocate(image, width, height);
        Graphics2D g = atlases[image].createGraphics();
        g.setColor(new Color(argb >>> 24 == 0 ? 0xFF000000 | argb : argb, true));
        g.fillRect(cell[0], cell[1], width, height);
        g.dispose();
        return addSprite(image, cell[0], cell[1], width, height);
    }

    // a 2 px frame with a clear inside
    private static int outline(int image, int width, int height, int rgb) {
        int[] cell = allocate(image, width, height);
        Graphics2D g = atlases[image].createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(cell[0], cell[1], width, 2);
        g.fillRect(cell[0], cell[1] + height - 2, width, 2);
        g.fillRect(cell[0], cell[1], 2, height);
        g.fillRect(cell[0] + width - 2, cell[1], 2, height);
        g.dispose();
        return addSprite(image, cell[0], cell[1], width, height);
    }

    private static int[] allocate(int image, int width, int height) {
        int[] pack = packing[image];
        if (pack[0] + width > atlases[image].getWidth()) {
            pack[0] = 0;
            pack[1] += pack[2];
            pack[2] = 0;
        }
        int[] cell = {pack[0], pack[1]};
        pack[0] += width;
        pack[2] = Math.max(pack[2], height);
        return cell;
    }

    // image << 24 | (srcX + 2048) << 12 | (srcY + 2048), then width << 12 | height
    private static int addSprite(int image, int x, int y, int width, int height) {
        sprites.add(new int[] {image << 24 | (x + 2048) << 12 | (y + 2048), width << 12 | height});
        return sprites.size() - 1;
    }

    /**
     * From offset 0 each image is a short length and its PNG bytes, so the offsets step by 2 +
     * length.
     */
    private static byte[] imageData(byte[][] images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < images.length; i++) {
            out.writeShort(images[i].length);
            out.write(images[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * The header and six offset sections come first, so the body is written separately and every
     * offset in it is shifted by the header's fixed length.
     */
    private static byte[] resourceData(byte[][] images, int[][][] anims, int[][] groups) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // the block the game skips: a name, a string array and an int array
        out.writeUTF("res");
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(sprites.size());
        for (int i = 0; i < sprites.size(); i++) {
            out.writeInt(sprites.get(i)[0]);
            out.writeInt(sprites.get(i)[1]);
        }
        out.writeShort(composites.size());
        for (int i = 0; i < composites.size(); i++) {
            writeInts(out, composites.get(i));
        }
        out.writeByte(anims.length);
        for (int i = 0; i < anims.length; i++) {
            out.writeInt(i);
            out.writeByte(anims[i].length);
            for (int j = 0; j < anims[i].length; j++) {
                writeInts(out, anims[i][j]);
            }
        }
        int[] groupOffsets = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            groupOffsets[i] = out.size();
            // groups 0-3 draw from image 0, groups 4-11 from image 2
            writeShorts(out, new short[] {(short) (i < 4 ? 0 : 2)});
            writeInts(out, groups[i]);
        }
        int[] sceneOffsets = new int[2];
        String[] sceneNames = {"battle", "briefing"};
        for (int i = 0; i < 2; i++) {
            sceneOffsets[i] = out.size();
            out.writeUTF(sceneNames[i]);
            writeShorts(out, new short[] {1});
        }
        int[] tableOffsets = new int[15];
        tableOffsets[0] = out.size();
        writeTable(out, new String[] {"class", "life", "attack", "defence", "move", "reach", "price"}, unitTypes, null);
        tableOffsets[1] = out.size();
        writeTable(out, new String[] {"cost", "reduction", "cavalry", "chariot"}, terrainStats, null);
        tableOffsets[2] = out.size();
        String[] paramNames = new String[23];
        for (int i = 0; i < 23; i++) {
            paramNames[i] = "p" + i;
        }
        writeTable(out, paramNames, levelPresets, null);
        for (int level = 0; level < 12; level++) {
            tableOffsets[level + 3] = out.size();
            Object[][] pages = briefings[level];
            int[][] portraits = new int[pages.length][1];
            String[] texts = new String[pages.length];
            for (int i = 0; i < pages.length; i++) {
                portraits[i][0] = ((Integer) pages[i][0]).intValue();
                texts[i] = (String) pages[i][1];
            }
            writeTable(out, new String[] {"portrait", "text"}, portraits, texts);
        }

        int[] imageOffsets = new int[images.length];
        for (int i = 1; i < images.length; i++) {
            imageOffsets[i] = imageOffsets[i - 1] + 2 + images[i - 1].length;
        }
        int[][] sections = {new int[0], tableOffsets, new int[0], imageOffsets, groupOffsets, sceneOffsets};
        int headerLength = 4;
        for (int i = 0; i < sections.length; i++) {
            headerLength += 2 + 4 * sections[i].length;
        }
        for (int i = 0; i < sections.length; i++) {
            if (i != 3) {
                for (int j = 0; j < sections[i].length; j++) {
                    sections[i][j] += headerLength;
                }
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(file);
        header.writeInt(sections.length << 24);
        for (int i = 0; i < sections.length; i++) {
            writeInts(header, sections[i]);
        }
        header.write(bytes.toByteArray());
        return file.toByteArray();
    }

    /**
     * A table as loadTable reads it. Every number takes a whole word (layout 32 << 24 | word
     * << 8), and a table with texts has one text field after its numbers.
     */
    private static void writeTable(DataOutputStream out, String[] names, int[][] rows, String[] texts) throws IOException {
        int textCount = texts == null ? 0 : 1;
        int wordCount = names.length - textCount;
        out.writeShort(names.length);
        out.writeShort(rows.length);
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
        }
        for (int i = 0; i < names.length; i++) {
            out.writeInt(32 << 24 | i << 8);
        }
        out.writeShort(textCount);
        out.writeShort(wordCount);
        for (int row = 0; row < rows.length; row++) {
            if (texts != null) {
                out.writeUTF(texts[row]);
            }
            for (int word = 0; word < wordCount; word++) {
                out.writeInt(rows[row][word]);
            }
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    // a square in the middle of a clear field
    private static BufferedImage logo(int rgb) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(8, 8, 48, 48);
        g.dispose();
        return image;
    }

    private static BufferedImage titleImage() {
        BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xBBAA00));
        g.fillRect(0, 0, 120, 60);
        g.setColor(new Color(0x882222));
        g.fillRect(10, 10, 100, 40);
        g.dispose();
        return image;
    }

    /**
     * Two 11x9 key frames at (0, 0) and (0, 9), and 8x6 glyphs from x = 11: confirm at (11, 0) and
     * back at (11, 6).
     */
    private static BufferedImage softKeySheet() {
        BufferedImage image = new BufferedImage(19, 18, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x444444));
        g.fillRect(0, 0, 11, 18);
        g.setColor(new Color(0x33CC33));
        g.fillRect(11, 0, 8, 6);
        g.setColor(new Color(0xCC3333));
        g.fillRect(11, 6, 8, 6);
        g.dispose();
        return image;
    }

    // four 48x48 portraits, one flat colour each
    private static BufferedImage portraits() {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int[] colours = {0x2244CC, 0x4466EE, 0xCC2222, 0xEE4444};
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(48 * (i / 2), 48 * (i % 2), 48, 48);
        }
        g.dispose();
        return image;
    }

    /**
     * A format 0 MIDI file with one track that sets the tempo and then rests for four bars, so it
     * loops without a sound.
     */
    private static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, (byte) 0x8C, 0, (byte) 0xFF, 0x2F, 0};
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static void writePng(File dir, String name, BufferedImage image) throws IOException {
        writeFile(dir, name, png(image));
    }

    private static void writeFile(File dir, String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
