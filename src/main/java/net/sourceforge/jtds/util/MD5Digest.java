/*
 * Computes a 128-bit MD5 hash by buffering input as 32-bit little-endian words and compressing
 * each full 16-word block into four chaining words. processWord fills wordBuffer and runs
 * processBlock at the sixteenth word, and processLength puts the 64-bit message length into the
 * last two words. doFinal calls finish, writes the chaining words out as 16 little-endian bytes,
 * and resets. The chaining words and the buffer are the state every step shares, and reset
 * restores both, so one instance can hash several messages in turn.
 */
package net.sourceforge.jtds.util;

public class MD5Digest extends GeneralDigest {
    /**
     * Four 32-bit chaining words; each block's result is added into them, and doFinal writes them
     * out in the order A, B, C, D.
     */
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    /**
     * Number of words already stored in wordBuffer. It stays from 0 to 15 between calls, because
     * processBlock runs and sets it back to 0 when it would reach 16.
     */
    private int bufferOffset;
    private int[] wordBuffer;

    public MD5Digest() {
        // The buffer has to exist before reset runs, because reset clears every slot and would
        // otherwise dereference null.
        this.wordBuffer = new int[16];
        reset();
    }

    public MD5Digest(MD5Digest source) {
        super(source);
        // A separate array is allocated and filled, so words later added to either digest do not
        // show up in the other.
        this.wordBuffer = new int[16];
        this.stateA = source.stateA;
        this.stateB = source.stateB;
        this.stateC = source.stateC;
        this.stateD = source.stateD;
        int[] sourceWords = source.wordBuffer;
        System.arraycopy(sourceWords, 0, this.wordBuffer, 0, sourceWords.length);
        this.bufferOffset = source.bufferOffset;
    }

    /**
     * Only shifts from 4 to 23 are used here. Bits pushed out on the left come back on the right,
     * e.g. rotating 0x80000001 by 4 gives 0x00000018.
     */
    private int rotateLeft(int value, int bits) {
        return (value << bits) | (value >>> (32 - bits));
    }

    /**
     * Bitwise choice: where b has a 1 the bit comes from c, otherwise from d.
     */
    private int roundF(int b, int c, int d) {
        return (b & c) | ((~b) & d);
    }

    /**
     * Bitwise choice keyed on d: where d has a 1 the bit comes from b, otherwise from c.
     */
    private int roundG(int b, int c, int d) {
        return (b & d) | (c & (~d));
    }

    private int roundH(int b, int c, int d) {
        return (b ^ c) ^ d;
    }

    /**
     * Computes c XOR (b OR NOT d), the mixing function of the last round.
     */
    private int roundI(int b, int c, int d) {
        return (~d | b) ^ c;
    }

    /**
     * Writes the lowest byte first, so 0x04030201 becomes 01, 02, 03, 04 at offset to offset+3;
     * the array must hold offset+4 bytes.
     */
    private void writeLittleEndian(int value, byte[] destination, int offset) {
        destination[offset] = (byte) value;
        destination[offset + 1] = (byte) (value >>> 8);
        destination[offset + 2] = (byte) (value >>> 16);
        destination[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * output needs 16 bytes free from offset; the return value is that count, equal to
     * getDigestSize.
     */
    public int doFinal(byte[] output, int offset) {
        finish();
        writeLittleEndian(this.stateA, output, offset);
        writeLittleEndian(this.stateB, output, offset + 4);
        writeLittleEndian(this.stateC, output, offset + 8);
        writeLittleEndian(this.stateD, output, offset + 12);
        reset();
        return 16;
    }

    public String getAlgorithmName() {
        return "MD5";
    }

    public int getDigestSize() {
        return 16;
    }

    // Four rounds of 16 operations over the buffered 512-bit block.
    protected void processBlock() {
        // Working copies; the state fields stay unchanged until all four rounds are done.
        int bb = this.stateA;
        int cc = this.stateB;
        int dd = this.stateC;
        int ee = this.stateD;
        // Round 1 uses roundF with words 0 to 15 in order and shifts 7, 12, 17, 22. Each step adds
        // the function, one word and a fixed constant, rotates, then adds the neighbour value; int
        // arithmetic wraps modulo 2^32.
        int a = rotateLeft(((bb + roundF(cc, dd, ee)) + this.wordBuffer[0]) - 680876936, 7) + cc;
        int b = rotateLeft(((ee + roundF(a, cc, dd)) + this.wordBuffer[1]) - 389564586, 12) + a;
        int c = rotateLeft(((dd + roundF(b, a, cc)) + this.wordBuffer[2]) + 606105819, 17) + b;
        int d = rotateLeft(((cc + roundF(c, b, a)) + this.wordBuffer[3]) - 1044525330, 22) + c;
        int a1 = rotateLeft(((a + roundF(d, c, b)) + this.wordBuffer[4]) - 176418897, 7) + d;
        int b1 = rotateLeft(((b + roundF(a1, d, c)) + this.wordBuffer[5]) + 1200080426, 12) + a1;
        int c1 = rotateLeft(((c + roundF(b1, a1, d)) + this.wordBuffer[6]) - 1473231341, 17) + b1;
        int d1 = rotateLeft(((d + roundF(c1, b1, a1)) + this.wordBuffer[7]) - 45705983, 22) + c1;
        int a2 = rotateLeft(((a1 + roundF(d1, c1, b1)) + this.wordBuffer[8]) + 1770035416, 7) + d1;
        int b2 = rotateLeft(((b1 + roundF(a2, d1, c1)) + this.wordBuffer[9]) - 1958414417, 12) + a2;
        int c2 = rotateLeft(((c1 + roundF(b2, a2, d1)) + this.wordBuffer[10]) - 42063, 17) + b2;
        int d2 = rotateLeft(((d1 + roundF(c2, b2, a2)) + this.wordBuffer[11]) - 1990404162, 22) + c2;
        int a3 = rotateLeft(((a2 + roundF(d2, c2, b2)) + this.wordBuffer[12]) + 1804603682, 7) + d2;
        int b3 = rotateLeft(((b2 + roundF(a3, d2, c2)) + this.wordBuffer[13]) - 40341101, 12) + a3;
        int c3 = rotateLeft(((c2 + roundF(b3, a3, d2)) + this.wordBuffer[14]) - 1502002290, 17) + b3;
        int d3 = rotateLeft(((d2 + roundF(c3, b3, a3)) + this.wordBuffer[15]) + 1236535329, 22) + c3;
        // Round 2 uses roundG with word index (1 + 5i) mod 16 for step i, giving 1, 6, 11, 0 and
        // so on, with shifts 5, 9, 14, 20.
        int a4 = rotateLeft(((a3 + roundG(d3, c3, b3)) + this.wordBuffer[1]) - 165796510, 5) + d3;
        int b4 = rotateLeft(((b3 + roundG(a4, d3, c3)) + this.wordBuffer[6]) - 1069501632, 9) + a4;
        int c4 = rotateLeft(((c3 + roundG(b4, a4, d3)) + this.wordBuffer[11]) + 643717713, 14) + b4;
        int d4 = rotateLeft(((d3 + roundG(c4, b4, a4)) + this.wordBuffer[0]) - 373897302, 20) + c4;
        int a5 = rotateLeft(((a4 + roundG(d4, c4, b4)) + this.wordBuffer[5]) - 701558691, 5) + d4;
        int b5 = rotateLeft(((b4 + roundG(a5, d4, c4)) + this.wordBuffer[10]) + 38016083, 9) + a5;
        int c5 = rotateLeft(((c4 + roundG(b5, a5, d4)) + this.wordBuffer[15]) - 660478335, 14) + b5;
        int d5 = rotateLeft(((d4 + roundG(c5, b5, a5)) + this.wordBuffer[4]) - 405537848, 20) + c5;
        int a6 = rotateLeft(((a5 + roundG(d5, c5, b5)) + this.wordBuffer[9]) + 568446438, 5) + d5;
        int b6 = rotateLeft(((b5 + roundG(a6, d5, c5)) + this.wordBuffer[14]) - 1019803690, 9) + a6;
        int c6 = rotateLeft(((c5 + roundG(b6, a6, d5)) + this.wordBuffer[3]) - 187363961, 14) + b6;
        int d6 = rotateLeft(((d5 + roundG(c6, b6, a6)) + this.wordBuffer[8]) + 1163531501, 20) + c6;
        int a7 = rotateLeft(((a6 + roundG(d6, c6, b6)) + this.wordBuffer[13]) - 1444681467, 5) + d6;
        int b7 = rotateLeft(((b6 + roundG(a7, d6, c6)) + this.wordBuffer[2]) - 51403784, 9) + a7;
        int c7 = rotateLeft(((c6 + roundG(b7, a7, d6)) + this.wordBuffer[7]) + 1735328473, 14) + b7;
        int d7 = rotateLeft(((d6 + roundG(c7, b7, a7)) + this.wordBuffer[12]) - 1926607734, 20) + c7;
        // Round 3 uses roundH with index (5 + 3i) mod 16, giving 5, 8, 11, 14 and so on, with
        // shifts 4, 11, 16, 23.
        int a8 = rotateLeft(((a7 + roundH(d7, c7, b7)) + this.wordBuffer[5]) - 378558, 4) + d7;
        int b8 = rotateLeft(((b7 + roundH(a8, d7, c7)) + this.wordBuffer[8]) - 2022574463, 11) + a8;
        int c8 = rotateLeft(((c7 + roundH(b8, a8, d7)) + this.wordBuffer[11]) + 1839030562, 16) + b8;
        int d8 = rotateLeft(((d7 + roundH(c8, b8, a8)) + this.wordBuffer[14]) - 35309556, 23) + c8;
        int a9 = rotateLeft(((a8 + roundH(d8, c8, b8)) + this.wordBuffer[1]) - 1530992060, 4) + d8;
        int b9 = rotateLeft(((b8 + roundH(a9, d8, c8)) + this.wordBuffer[4]) + 1272893353, 11) + a9;
        int c9 = rotateLeft(((c8 + roundH(b9, a9, d8)) + this.wordBuffer[7]) - 155497632, 16) + b9;
        int d9 = rotateLeft(((d8 + roundH(c9, b9, a9)) + this.wordBuffer[10]) - 1094730640, 23) + c9;
        int a10 = rotateLeft(((a9 + roundH(d9, c9, b9)) + this.wordBuffer[13]) + 681279174, 4) + d9;
        int b10 = rotateLeft(((b9 + roundH(a10, d9, c9)) + this.wordBuffer[0]) - 358537222, 11) + a10;
        int c10 = rotateLeft(((c9 + roundH(b10, a10, d9)) + this.wordBuffer[3]) - 722521979, 16) + b10;
        int d10 = rotateLeft(((d9 + roundH(c10, b10, a10)) + this.wordBuffer[6]) + 76029189, 23) + c10;
        int a11 = rotateLeft(((a10 + roundH(d10, c10, b10)) + this.wordBuffer[9]) - 640364487, 4) + d10;
        int b11 = rotateLeft(((b10 + roundH(a11, d10, c10)) + this.wordBuffer[12]) - 421815835, 11) + a11;
        int c11 = rotateLeft(((c10 + roundH(b11, a11, d10)) + this.wordBuffer[15]) + 530742520, 16) + b11;
        int d11 = rotateLeft(((d10 + roundH(c11, b11, a11)) + this.wordBuffer[2]) - 995338651, 23) + c11;
        // Round 4 uses roundI with index 7i mod 16, giving 0, 7, 14, 5 and so on, with shifts 6,
        // 10, 15, 21.
        int a12 = rotateLeft(((a11 + roundI(d11, c11, b11)) + this.wordBuffer[0]) - 198630844, 6) + d11;
        int b12 = rotateLeft(((b11 + roundI(a12, d11, c11)) + this.wordBuffer[7]) + 1126891415, 10) + a12;
        int c12 = rotateLeft(((c11 + roundI(b12, a12, d11)) + this.wordBuffer[14]) - 1416354905, 15) + b12;
        int d12 = rotateLeft(((d11 + roundI(c12, b12, a12)) + this.wordBuffer[5]) - 57434055, 21) + c12;
        int a13 = rotateLeft(((a12 + roundI(d12, c12, b12)) + this.wordBuffer[12]) + 1700485571, 6) + d12;
        int b13 = rotateLeft(((b12 + roundI(a13, d12, c12)) + this.wordBuffer[3]) - 1894986606, 10) + a13;
        int c13 = rotateLeft(((c12 + roundI(b13, a13, d12)) + this.wordBuffer[10]) - 1051523, 15) + b13;
        int d13 = rotateLeft(((d12 + roundI(c13, b13, a13)) + this.wordBuffer[1]) - 2054922799, 21) + c13;
        int a14 = rotateLeft(((a13 + roundI(d13, c13, b13)) + this.wordBuffer[8]) + 1873313359, 6) + d13;
        int b14 = rotateLeft(((b13 + roundI(a14, d13, c13)) + this.wordBuffer[15]) - 30611744, 10) + a14;
        int c14 = rotateLeft(((c13 + roundI(b14, a14, d13)) + this.wordBuffer[6]) - 1560198380, 15) + b14;
        int d14 = rotateLeft(((d13 + roundI(c14, b14, a14)) + this.wordBuffer[13]) + 1309151649, 21) + c14;
        int a15 = rotateLeft(((a14 + roundI(d14, c14, b14)) + this.wordBuffer[4]) - 145523070, 6) + d14;
        int b15 = rotateLeft(((b14 + roundI(a15, d14, c14)) + this.wordBuffer[11]) - 1120210379, 10) + a15;
        int c15 = rotateLeft(((c14 + roundI(b15, a15, d14)) + this.wordBuffer[2]) + 718787259, 15) + b15;
        int d15 = rotateLeft(((d14 + roundI(c15, b15, a15)) + this.wordBuffer[9]) - 343485551, 21) + c15;
        // Feed-forward: the newest value in each rotating position is added to the word it started
        // from, so A takes a15, B takes d15, C takes c15 and D takes b15.
        this.stateA += a15;
        this.stateB += d15;
        this.stateC += c15;
        this.stateD += b15;
        // Emptying the buffer means the next block starts at word 0, with zeros in every slot not
        // yet written.
        this.bufferOffset = 0;
        for (int i = 0; i != this.wordBuffer.length; i++) {
            this.wordBuffer[i] = 0;
        }
    }

    /**
     * With 15 words buffered only word 15 is free, too little for two words, so that block is
     * compressed first; with 14 or fewer, words 14 and 15 are empty. The block holding the length
     * stays buffered until processBlock next runs.
     */
    protected void processLength(long length) {
        if (this.bufferOffset > 14) {
            processBlock();
        }
        int[] words = this.wordBuffer;
        // The low 32 bits go in word 14 and the high 32 bits in word 15, so a length of 4294967304
        // gives 8 and 1.
        words[14] = (int) ((-1) & length);
        words[15] = (int) (length >>> 32);
    }

    protected void processWord(byte[] input, int offset) {
        int[] words = this.wordBuffer;
        int i = this.bufferOffset;
        this.bufferOffset = i + 1;
        // Masking with 255 stops sign extension. Bytes 01 02 03 04 give 0x04030201, and a byte of
        // -1 adds 0xFF rather than 0xFFFFFFFF.
        words[i] = ((input[offset] & 255) | ((input[offset + 1] & 255) << 8) | ((input[offset + 2] & 255) << 16)) | ((input[offset + 3] & 255) << 24);
        if (this.bufferOffset == 16) {
            processBlock();
        }
    }

    public void reset() {
        super.reset();
        // The standard MD5 starting values for the four chaining words.
        this.stateA = 1732584193;
        this.stateB = -271733879;
        this.stateC = -1732584194;
        this.stateD = 271733878;
        this.bufferOffset = 0;
        int i = 0;
        while (true) {
            int[] words = this.wordBuffer;
            if (i == words.length) {
                return;
            }
            words[i] = 0;
            i++;
        }
    }
}
