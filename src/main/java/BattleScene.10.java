import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {

    // -----------------------------------------------------------------------
    // STATE
    // -----------------------------------------------------------------------
    public static int levelIndex = -1;
    private static boolean paused;
    public static int tick;
    public static int cameraX;
    public static int cameraY;
    private static int difficulty = 2;
    private static int arenaSize = 400;
    private static int gearLevel = 1;

    private static int[][] cooldowns = new int[2][7];
    public static int baseSpeed = 70;
    private static int basePos;
    private static int cameraVelocity;

    private static boolean[] airborne = new boolean[7];
    private static boolean[] dirty = new boolean[7];

    private static Graphics graphics;
    private static byte[] musicData;
    private static byte[] blockData;

    public static boolean clipReady;
    public static Image cachedImage;

    private static byte[] dataSource;
    private static int entryCount;
    private static int entryOffset;

    private static long[] crcTable;
    private static boolean crcTableReady;

    // RNG state A (non-seeded)
    private static long rngStateA;
    // RNG state B (seeded from levelIndex)
    private static long elapsedTime;

    private static int bufferWidth;
    private static int bufferHeight;
    private static int halfWidth;
    private static int halfHeight;
    public static Image imageLogo;
    public static Graphics logoGraphics;
    private static int[] audioLengths;
    private static final int[] audioRates;
    private static int audioVolume;

    private static final byte tableA[];

    private static final byte charTable[];

    private static final byte hitMask[];

    // =======================================================================
    // PNG ENCODER
    // =======================================================================
    private static final byte[] encodePng(byte[] pixels, int width, int height, int bitDepth, byte[] plte, byte[] trns, int dataOffset) {
        int totalInput = pixels.length - dataOffset;
        int stride = bitDepth == 4 ? width >> 1 : width;

        // Each IDAT chunk holds one stored deflate block of whole filtered rows
        int block_size, blocks_per_idat, num_idat_chunks;
        block_size = 32751 - 32751 % (stride + 1);
        blocks_per_idat = block_size / (stride + 1);
        int raw_per_idat = blocks_per_idat * stride;
        num_idat_chunks = (totalInput + block_size - 1) / block_size;

        int maxSize = 33 + plte.length
                + 12 + totalInput + height + 2 + 4 + 17 * num_idat_chunks
                + 12;
        if (trns != null) maxSize += 12 + trns.length;

        byte[] out = new byte[maxSize];
        int p = 0;

        if (!crcTableReady) { initCrcTable(); crcTableReady = true; }

        out[p++] = (byte)0x89; out[p++] = 0x50; out[p++] = 0x4E; out[p++] = 0x47;
        out[p++] = 0x0D; out[p++] = 0x0A; out[p++] = 0x1A; out[p++] = 0x0A;

        out[p++] = 0; out[p++] = 0; out[p++] = 0; out[p++] = 13;
        int ihdr = p;
        out[p++] = 'I'; out[p++] = 'H'; out[p++] = 'D'; out[p++] = 'R';
        out[p++] = (byte)(width >>> 24); out[p++] = (byte)(width >>> 16); out[p++] = (byte)(width >>> 8); out[p++] = (byte)width;
        out[p++] = (byte)(height >>> 24); out[p++] = (byte)(height >>> 16); out[p++] = (byte)(height >>> 8); out[p++] = (byte)height;
        out[p++] = (byte)bitDepth;
        out[p++] = 3;
        out[p++] = 0; out[p++] = 0; out[p++] = 0;
        writeChunkCrc(out, p, ihdr);
        p += 4;

        int l = plte.length;
        out[p++] = (byte)(l >>> 24); out[p++] = (byte)(l >>> 16); out[p++] = (byte)(l >>> 8); out[p++] = (byte)l;
        out[p++] = 'P';  out[p++] = 'L'; out[p++] = 'T'; out[p++] = 'E';
        for (int i = 0; i < plte.length; i++) out[p++] = plte[i];
        writeChunkCrc(out, p, p - plte.length - 4);
        p += 4;

        if (trns != null) {
            l = trns.length;
            out[p++] = (byte)(l >>> 24); out[p++] = (byte)(l >>> 16); out[p++] = (byte)(l >>> 8); out[p++] = (byte)l;
            int trnsChunk = p;
            out[p++] = 't'; out[p++] = 'R'; out[p++] = 'N'; out[p++] = 'S';
            for (int i = 0; i < trns.length; i++) out[p++] = trns[i];
            writeChunkCrc(out, p, trnsChunk);
            p += 4;
        }

        int sp = dataOffset;
        l = pixels.length;
        int adler = 1;
        int blk;
        for (; sp < l; sp += blk) {
            blk = Math.min(l - sp, raw_per_idat);
            int numLines = blk / stride;
            boolean first = sp < blk;
            boolean last = blk + sp >= l;
            int dLen = blk + numLines;
            int zLen = dLen + 5;
            if (first) zLen += 2;
            if (last) zLen += 4;
            out[p++] = (byte)(zLen >>> 24); out[p++] = (byte)(zLen >>> 16);
            out[p++] = (byte)(zLen >>> 8); out[p++] = (byte)zLen;
            int chunk = p;
            out[p++] = 'I'; out[p++] = 'D'; out[p++] = 'A'; out[p++] = 'T';
            if (first) { out[p++] = 0x78; out[p++] = 0x01; }
            out[p++] = (byte)(last ? 1 : 0);
            out[p++] = (byte)dLen; out[p++] = (byte)(dLen >> 8);
            int nLen = 65535 - dLen;
            out[p++] = (byte)nLen; out[p++] = (byte)(nLen >> 8);
            int raw = sp;
            for (int i = 0; i < numLines; i++) {
                out[p++] = 0;
                for (int x = 0; x < stride; x++) out[p++] = pixels[raw++];
            }
            adler = adler32(out, p - (blk + numLines), blk + numLines, adler);
            if (last) {
                out[p++] = (byte)(adler >>> 24); out[p++] = (byte)(adler >>> 16);
                out[p++] = (byte)(adler >>> 8); out[p++] = (byte)adler;
            }
            writeChunkCrc(out, p, chunk);
            p += 4;
        }

        out[p++] = 0; out[p++] = 0; out[p++] = 0; out[p++] = 0;
        out[p++] = 'I'; out[p++] = 'E'; out[p++] = 'N'; out[p++] = 'D';
        out[p++] = (byte)0xAE; out[p++] = (byte)0x42; out[p++] = 0x60; out[p++] = (byte)0x82;
        return out;
    }

    private static final int adler32(byte[] buf, int off, int len, int adler) {
        int h1 = adler & 0xFFFF, h2 = (adler >> 16) & 0xFFFF;
        for (int bi = 0; bi < len; bi++) {
            h1 = ((buf[off++] & 0xFF) + h1) % 65521;
            h2 = (h2 + h1) % 65521;
        }
        return (h2 << 16) + h1;
    }

    private static final void writeChunkCrc(byte[] out, int crcOff, int dataOff) {
        long v;
        int crc = (int)((v = updateCrc(0xFFFFFFFFL, out, dataOff, crcOff - dataOff)) ^ 0xFFFFFFFFL);
        out[crcOff++] = (byte)(crc >>> 24);
        out[crcOff++] = (byte)(crc >>> 16);
        out[crcOff++] = (byte)(crc >>> 8);
        out[crcOff] = (byte)crc;
    }

    private static final void initCrcTable() {
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) == 1L) c = 0xedb88320L ^ (c >> 1);
                else c >>= 1;
            }
            crcTable[n] = c;
        }
    }

    private static final long updateCrc(long crc, byte[] buf, int off, int len) {
        long c = crc;
        for (int n = 0; n < len; n++) {
            c = crcTable[(int)((c ^ buf[off++]) & 0xff)] ^ (c >> 8);
        }
        return c;
    }

    // =======================================================================
    // DETERMINISTIC RNG

    public static final int nextRandom() {
        rngStateA = (rngStateA * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        return (int)(rngStateA >>> 16);
    }

    public static final int nextRandomSeeded() {
        elapsedTime = (elapsedTime * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        return (int)(elapsedTime >>> 16);
    }

    public static final void setBufferSize(int bw, int bh) {
        if (imageLogo != null && bufferWidth == bw && bufferHeight == bh) {
            logoGraphics.setColor(0);
            logoGraphics.fillRect(0, 0, bufferWidth, bh);
            return;
        }
        bufferWidth = bw;
        bufferHeight = bh;
        halfWidth = bw >> 1;
        halfHeight = bh >> 1;
        imageLogo = Image.createImage(bw, bh);
        logoGraphics = imageLogo.getGraphics();
    }

    public static final void releaseBuffer() {
        imageLogo = null;
        logoGraphics = null;
    }

    private static final void drawWrappedImage(int camX, int camY, int ox, int oy) {
        if (!clipReady) {
            graphics.setClip(0, 0, 128, 113);
            drawAt(cameraX >> 8, cameraY >> 8);
            clipReady = true;
        }
        camX += bufferWidth << 8;
        camY += bufferHeight << 8;
        camX %= bufferWidth;
        camY %= bufferHeight;
        int x0 = camX - halfWidth;
        int y0 = camY - halfHeight;
        int x1 = camX + halfWidth;
        int y1 = camY + halfHeight;
        if (x0 <= 0 && y0 <= 0) {
            graphics.setClip(-x0 + ox, -y0 + oy, bufferWidth + x0, bufferHeight + y0);
            graphics.drawImage(imageLogo, -x0 + ox, -y0 + oy, 0);
            graphics.setClip(ox, -y0 + oy, -x0, bufferHeight + y0);
            graphics.drawImage(imageLogo, -bufferWidth - x0 + ox, -y0 + oy, 0);
            graphics.setClip(ox, oy, -x0, -y0);
            graphics.drawImage(imageLogo, -bufferWidth - x0 + ox, -bufferHeight - y0 + oy, 0);
            graphics.setClip(-x0 + ox, oy, bufferWidth + x0, -y0);
            graphics.drawImage(imageLogo, -x0 + ox, -bufferHeight - y0 + oy, 0);
        } else if (x0 <= 0 && y1 >= bufferHeight) {
            int dy = y1 - bufferHeight;
            graphics.setClip(-x0 + ox, oy, bufferWidth + x0, bufferHeight - dy);
            graphics.drawImage(imageLogo, -x0 + ox, -dy + oy, 0);
            graphics.setClip(ox, oy, -x0, bufferHeight - dy);
            graphics.drawImage(imageLogo, -bufferWidth - x0 + ox, -dy + oy, 0);
            graphics.setClip(ox, bufferHeight - dy + oy, -x0, dy);
            graphics.drawImage(imageLogo, -bufferWidth - x0 + ox, bufferHeight - dy + oy, 0);
            graphics.setClip(-x0 + ox, bufferHeight - dy + oy, bufferWidth + x0, dy);
            graphics.drawImage(imageLogo, -x0 + ox, bufferHeight - dy + oy, 0);
        } else if (x1 >= bufferWidth && y0 <= 0) {
            int dx = x1 - bufferWidth;
            graphics.setClip(ox, -y0 + oy, bufferWidth - dx, bufferHeight + y0);
            graphics.drawImage(imageLogo, -dx + ox, -y0 + oy, 0);
            graphics.setClip(bufferWidth - dx + ox, -y0 + oy, dx, bufferHeight + y0);
            graphics.drawImage(imageLogo, bufferWidth - dx + ox, -y0 + oy, 0);
            graphics.setClip(bufferWidth - dx + ox, oy, dx, -y0);
            graphics.drawImage(imageLogo, bufferWidth - dx + ox, -bufferHeight - y0 + oy, 0);
            graphics.setClip(ox, oy, bufferWidth - dx, -y0);
            graphics.drawImage(imageLogo, -dx + ox, -bufferHeight - y0 + oy, 0);
        } else {
            int dx = x1 - bufferWidth;
            int dy = y1 - bufferHeight;
            graphics.setClip(ox, oy, bufferWidth - dx, bufferHeight - dy);
            graphics.drawImage(imageLogo, -dx + ox, -dy + oy, 0);
            graphics.setClip(bufferWidth - dx + ox, oy, dx, bufferHeight - dy);
            graphics.drawImage(imageLogo, bufferWidth - dx + ox, -dy + oy, 0);
            graphics.setClip(bufferWidth - dx + ox, bufferHeight - dy + oy, dx, dy);
            graphics.drawImage(imageLogo, bufferWidth - dx + ox, bufferHeight - dy + oy, 0);
            graphics.setClip(ox, bufferHeight - dy + oy, bufferWidth - dx, dy);
            graphics.drawImage(imageLogo, -dx + ox, bufferHeight - dy + oy, 0);
        }
    }

    private static final void drawTiles(int x0, int y0, int x1, int y1, short[] map) {
        int type = 0;
        Renderer.setTarget(logoGraphics);
        int tx0 = x0 / 12;
        int ty0 = y0 / 12;
        int tx1 = x1 / 12;
        int ty1 = y1 / 12;
        for (int ty = ty0; ty <= ty1; ty++) {
            int clipY = y0 - ty * 12;
            if (clipY < 0) clipY = 0;
            int clipH = (y1 - ty * 12 + 1);
            if (clipH > 12) clipH = 12;
            clipH -= clipY;
            int rowWrapY = (ty * 12) % bufferHeight;
            int px = rowWrapY + clipY;
            for (int tx = tx0; tx <= tx1; tx++) {
                int ti = ty & 63;
                int tj = tx & 15;
                int t0 = map[ti * 16 + tj] & 255;
                short t1 = GameData.overlayMap[ti * 16 + tj];
                int clipX = x0 - tx * 12;
                if (clipX < 0) clipX = 0;
                int clipW = (x1 - tx * 12 + 1);
                if (clipW > 12) clipW = 12;
                clipW -= clipX;
                int rowWrapX = (tx * 12) % bufferWidth;
                int px2 = rowWrapX + clipX;
                logoGraphics.setClip(px2, px, clipW, clipH);
                Renderer.drawTile(rowWrapX, rowWrapY, t0);
                if (t1 >= 0) Renderer.drawTile(rowWrapX, rowWrapY, t1);
                int corners = 0;
                if (px2 + clipW >= bufferWidth) {
                    if (px2 < bufferWidth) logoGraphics.setClip(0, px, px2 + clipW - bufferWidth, clipH);
                    else logoGraphics.setClip(px2 - bufferWidth, px, clipW, clipH);
                    Renderer.drawTile(rowWrapX - bufferWidth, rowWrapY, t0);
                    if (t1 >= 0) Renderer.drawTile(rowWrapX - bufferWidth, rowWrapY, t1);
                    corners++;
                }
                if (px + clipH >= bufferHeight) {
                    if (px < bufferHeight) logoGraphics.setClip(px2, 0, clipW, px + clipH - bufferHeight);
                    else logoGraphics.setClip(px2, px - bufferHeight, clipW, clipH);
                    Renderer.drawTile(rowWrapX, rowWrapY - bufferHeight, t0);
                    if (t1 >= 0) Renderer.drawTile(rowWrapX, rowWrapY - bufferHeight, t1);
                    corners++;
                }
                if (corners == 2) {
                    int cx0, cw, cy0, ch;
                    if (px2 < bufferWidth) { cx0 = 0; cw = px2 + clipW - bufferWidth; }
                    else { cx0 = px2 - bufferWidth; cw = clipW; }
                    if (px < bufferHeight) { cy0 = 0; ch = px + clipH - bufferHeight; }
                    else { cy0 = px - bufferHeight; ch = clipH; }
                    logoGraphics.setClip(cx0, cy0, cw, ch);
                    Renderer.drawTile(rowWrapX - bufferWidth, rowWrapY - bufferHeight, t0);
                    if (t1 >= 0) Renderer.drawTile(rowWrapX - bufferWidth, rowWrapY - bufferHeight, t1);
                }
            }
        }
        Renderer.setTarget(null);
    }

    public static final void drawAt(int x, int y) {
        int lx = x - halfWidth;
        int rx = x + halfWidth - 1;
        drawTiles(lx, y - halfHeight, rx, y + halfHeight - 1, GameData.tileMap);
    }


    private static final void drawMoved(int wipeMinX, int wipeMaxY, int ax, int ay) {
        int lx = 0, rx = 0, ty = 0, by = 0;
        ty = ay - halfHeight;
        by = ay + halfHeight - 1;
        if (ax < wipeMinX) { lx = ax - halfWidth; rx = wipeMinX - halfWidth - 1; }
        else if (ax > wipeMinX) { lx = wipeMinX + halfWidth; rx = ax + halfWidth - 1; }
        if (ax != wipeMinX) drawTiles(lx, ty, rx, by, GameData.tileMap);
        lx = ax - halfWidth;
        rx = ax + halfWidth - 1;
        if (ay < wipeMaxY) { ty = ay - halfHeight; by = wipeMaxY - halfHeight - 1; }
        else if (ay > wipeMaxY) { ty = wipeMaxY + halfHeight; by = ay + halfHeight - 1; }
        if (ay != wipeMaxY) drawTiles(lx, ty, rx, by, GameData.tileMap);
    }

    private static final void syncScroll() {
        cameraX = cameraVelocity;
        cameraY = basePos;
    }

    private static final int integerSqrt(int n) {
        int xk, bs, sh;
        xk = 0;
        bs = 32768;
        sh = 15;
        do {
            int bsw = ((xk << 1) + bs) << sh;
            sh--;
            if (n >= bsw) { xk += bs; n -= bsw; }
        } while ((bs >>= 1) != 0);
        return xk;
    }

    private static final void drawImageClipped(int x, int y, int i, Image img) {
        int w = Renderer.getFrameInfo(i, 0);
        int h = Renderer.getFrameInfo(i, 1);
        int rx = Renderer.getFrameInfo(i, 2);
        int ry = Renderer.getFrameInfo(i, 3);
        int ofsx = Renderer.getFrameInfo(i, 4);
        int ofsy = Renderer.getFrameInfo(i, 5);
        int bx = x - rx;
        int by = y - ry;
        if (bx > 128) return;
        if (by > 113) return;
        if (bx + w < 0) return;
        if (by + h < 0) return;
        if (bx + w > 128) w = 128 - bx;
        else if (bx < 0) { int cut = 0 - bx; bx += cut; w -= cut; ofsx += cut; }
        if (by + h > 113) h = 113 - by;
        else if (by < 0) { int cut = 0 - by; by += cut; h -= cut; ofsy += cut; }
        graphics.setClip(bx, by, w, h);
        graphics.drawImage(img, bx - ofsx, by - ofsy, 0);
    }

    private static final void splitRadix(int rest) {
        for (int i = 0; i < 5; i++) {
            audioLengths[i] = rest / audioRates[i];
            rest -= audioLengths[i] * audioRates[i];
        }
    }

    private static void selectTable() {
        elapsedTime = levelIndex;
        switch (audioVolume) {
            case 0:
                entryCount = GameData.firstEntries.length / 4;
                entryOffset = 4 * (Math.abs(nextRandomSeeded()) % entryCount);
                dataSource = GameData.firstEntries;
                blockData = tableA;
                musicData = GameData.firstMusicData;
                break;
            case 1:
                entryCount = GameData.secondEntries.length / 4;
                entryOffset = 4 * (Math.abs(nextRandomSeeded()) % entryCount);
                dataSource = GameData.secondEntries;
                blockData = charTable;
                musicData = GameData.secondMusicData;
                break;
            case 2:
                entryCount = GameData.thirdEntries.length / 4;
                entryOffset = 4 * (Math.abs(nextRandomSeeded()) % entryCount);
                dataSource = GameData.thirdEntries;
                blockData = hitMask;
                musicData = GameData.thirdMusicData;
                break;
        }
    }

    private static final void fillTiles(int firstRow, int numRows, short[] row) {
        for (int r = firstRow; r < firstRow + numRows; r++)
            for (int x = 0; x < row.length; x++) {
                GameData.tileMap[(r * 16 + x) % 1024] = row[x];
                GameData.overlayMap[(r * 16 + x) % 1024] = (short)-1;
            }
    }
}
