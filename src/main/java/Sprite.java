/*
 * Plays frame animations for one resource id. read parses the "/a"+id stream once into per-id
 * frame rows and sequences, and create builds or reuses that id's frame images through
 * GameCanvas.loadFrames. Each Sprite then keeps its own sequence, frame index and elapsed time.
 * setSequence works out the sequence's bounding box from frame offsets and image sizes. update
 * steps frames by their millisecond times, then loops or stops on flag bit 0. draw paints the
 * current frame and records its box in bounds. The static caches hold ten entries, so ids run from
 * 0 to 9.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation whose frames come from the frame pack "/0"+id, built by GameCanvas.loadFrames, and
 * whose sequences come from "/a"+id. Create it while GameCanvas's image buffers are allocated.
 */
public final class Sprite {
    /** Per resource id: frame rows {set, mode, -1, -1, dx, dy} and sequences {flags, frame, ms, ...}. */
    private static short[][][] frameRows = new short[10][][];
    private static short[][][] sequences = new short[10][][];
    /** Per resource id: the images built without colours, shared by every such sprite. */
    private static Image[][] plainImages = new Image[10][];

    /**
     * x and y of the last draw, in the coordinates given to draw, plus the width and height of the
     * current sequence's box. The array is never replaced, so callers may keep it.
     */
    public final short[] bounds = new short[4];

    private short[][] rows;
    private short[][] seqs;
    private Image[] images;
    private short[] seq;
    /**
     * Index of a pair within seq, not a row number: pair k keeps its row at seq[1 + 2k] and its
     * time at seq[2 + 2k].
     */
    private int frame;
    private long time;
    private boolean running;
    /**
     * Offset of the sequence's box from the draw point: the smallest dx and the smallest dy among
     * its frames.
     */
    private int boxX;
    private int boxY;

    private Sprite() {
    }

    public static Sprite create(int id, Image[] images, short[] colours) {
        if (sequences[id] == null)
            read(id);
        Sprite s = new Sprite();
        s.rows = frameRows[id];
        s.seqs = sequences[id];
        // Only uncoloured sets are cached, so a coloured set is built anew for every sprite.
        Image[] img = colours == null ? plainImages[id] : null;
        if (img == null) {
            int n = s.rows.length;
            short[] all = new short[n];
            // Lists every row index in order, so loadFrames builds one image per row of the pack.
            for (short i = 0; i < n; i++)
                all[i] = i;
            img = GameCanvas.loadFrames((byte) id, images != null ? images : new Image[n], all, s.rows,
                    (byte) -1, colours);
            // Only a complete set is shared; a set built while the buffers were gone has nulls.
            if (colours == null && img[n - 1] != null)
                plainImages[id] = img;
        }
        s.images = img;
        s.setSequence(0);
        return s;
    }

    private static void read(int id) {
        try {
            DataInputStream in = new DataInputStream(Class.forName("GameMidlet").getResourceAsStream("/a" + id));
            // Stream layout: a row count, then per row two unsigned bytes and a signed dx and dy;
            // then a sequence count, then per sequence its flags, a pair count, and pairs of an
            // unsigned row byte and a signed short time.
            short[][] r = new short[in.readUnsignedByte()][];
            for (int i = 0; i < r.length; i++)
                r[i] = new short[] { (short) in.readUnsignedByte(), (short) in.readUnsignedByte(), -1, -1,
                        in.readByte(), in.readByte() };
            short[][] q = new short[in.readUnsignedByte()][];
            for (int i = 0; i < q.length; i++) {
                int flags = in.readUnsignedByte();
                short[] a = q[i] = new short[1 + 2 * in.readUnsignedByte()];
                a[0] = (short) flags;
                for (int j = 1; j < a.length; j += 2) {
                    a[j] = (short) in.readUnsignedByte();
                    a[j + 1] = in.readShort();
                }
            }
            in.close();
            // The caches are filled only after the whole stream has been read, so a failed read
            // leaves sequences[id] null and the next create reads again.
            frameRows[id] = r;
            sequences[id] = q;
        } catch (Exception e) {
        }
    }

    /** Selects sequence n, goes back to its first frame and stops. */
    public void setSequence(int n) {
        seq = seqs[n];
        frame = 0;
        time = 0;
        running = false;
        // Starts from the extremes so that the first frame sets all four limits. Example: frames
        // at dx -4 (width 16) and dx 2 (width 8) give x0 -4 and x1 max(12, 10) = 12, so the width
        // is 16.
        int x0 = 32767, y0 = 32767, x1 = -32768, y1 = -32768;
        for (int i = 1; i < seq.length; i += 2) {
            short[] r = rows[seq[i]];
            Image im = images[seq[i]];
            int w = im == null ? 0 : im.getWidth();
            int h = im == null ? 0 : im.getHeight();
            if (r[4] < x0)
                x0 = r[4];
            if (r[5] < y0)
                y0 = r[5];
            if (r[4] + w > x1)
                x1 = r[4] + w;
            if (r[5] + h > y1)
                y1 = r[5] + h;
        }
        boxX = x0;
        boxY = y0;
        bounds[2] = (short) (x1 - x0);
        bounds[3] = (short) (y1 - y0);
    }

    /** Plays the current sequence from its first frame. */
    public void start() {
        frame = 0;
        time = 0;
        running = true;
    }

    public void stop() {
        running = false;
    }

    /** False before start, after stop, and once a sequence without the loop flag has played out. */
    public boolean isRunning() {
        return running;
    }

    /**
     * Advances by dt milliseconds and returns true when the frame shown has changed, including
     * the moment a non-looping sequence ends. A frame time of 0 holds that frame.
     */
    public boolean update(long dt) {
        if (!running)
            return false;
        int f = frame;
        time += dt;
        int t;
        // Example: frame times 100 and 50, time 0, dt 170. Frame 0 passes with 70 left, then frame
        // 1 passes with 20 left. A looping sequence then wraps to frame 0; without the loop bit it
        // stays on the last frame and stops.
        while ((t = seq[2 + 2 * frame]) > 0 && time >= t) {
            time -= t;
            // seq.length >> 1 is the pair count, because the array holds one flags short plus two
            // shorts per pair.
            if (++frame == seq.length >> 1) {
                if ((seq[0] & 1) == 0) {
                    frame--;
                    running = false;
                    return true;
                }
                frame = 0;
            }
        }
        return frame != f;
    }

    /** Draws the current frame with the sequence's box at (x, y) + box offset; anchor TOP|LEFT. */
    public void draw(Graphics g, int x, int y) {
        // bounds is written on every draw, even when the frame's image is null and nothing is
        // painted.
        int f = seq[1 + 2 * frame];
        bounds[0] = (short) (x + boxX);
        bounds[1] = (short) (y + boxY);
        if (images[f] != null)
            g.drawImage(images[f], x + rows[f][4], y + rows[f][5], Graphics.TOP | Graphics.LEFT);
    }
}
