/*
 * Decrypts hex text with a 16-byte key using an IDEA-style 64-bit block cipher. setKey fixes the
 * key. decryptHex turns the hex into bytes, and processBlocks cuts them into 8-byte blocks, each
 * run separately through cryptBlock with the same key. The decrypted text then loses its last six
 * characters. Subkeys are built by expandKey and, for decryption, reversed by invertKey; 16-bit
 * words are kept in ints and masked with 0xFFFF after each operation.
 */
package unnamed;

public final class BlockCipher {
    /**
     * Set only by setKey and null until then, so decryptHex fails inside its try and returns the
     * empty string.
     */
    private byte[] key;

    /**
     * Right-pads the text with '0' characters to 16, or cuts it to 16 characters, then stores its
     * default-charset bytes; "abc" becomes "abc0000000000000". Characters that take more than one
     * byte can give more than 16 bytes, and processBlocks uses only the first 16.
     */
    public final byte[] setKey(String key) {
        String finalKey = key;
        int clen = key.length();

        if (clen < 16) {
            for (int i = 0; i < 16 - clen; i++) {
                finalKey = finalKey.concat("0");
            }
        } else {
            finalKey = key.substring(0, 16);
        }
        this.key = finalKey.getBytes();
        return this.key;
    }

    public final String decryptHex(String idaStr) {
        String str = "";

        try {
            // Odd-length or non-hex input, a missing key and a result shorter than six characters
            // all throw and end in the catch below.
            String decrypted = new String(processBlocks(this.key, hexToBytes(idaStr.getBytes()), false));
            // Block padding is not removed here; a fixed six characters are cut from the end
            // instead.
            return decrypted.substring(0, decrypted.length() - 6);
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

    /**
     * Each call rebuilds all 52 subkeys, and in decrypt mode inverts them too, so key setup is
     * repeated for every 8-byte block.
     */
    private byte[] cryptBlock(byte[] keyData, byte[] inputData, boolean encrypt) {
        byte[] buf = new byte[8];
        rounds(makeSubkeys(encrypt, keyData), inputData, buf);
        return buf;
    }

    private static int readWord(byte[] data, int offset) {
        // Big-endian unsigned 16-bit read; the masks undo sign extension, so bytes 0x12, 0xAB give
        // 0x12AB.
        return (data[offset] << 8 & '\uff00') + (data[offset + 1] & 255);
    }

    private static void writeWord(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) (value >>> 0);
    }

    /**
     * Multiplies modulo 65537, with 0 standing for 65536. A zero operand means 65536, which is -1
     * mod 65537, hence 65537 - b; both zero gives 65537, which masks to 1.
     */
    private static int multiplyMod(int a, int b) {
        int result;
        if (a == 0) {
            result = 0x10001 - b;
        } else if (b == 0) {
            result = 0x10001 - a;
        } else {
            // The product can pass 2^31 and turn negative, but its bits are intact and the
            // unsigned shift below reads the high half correctly.
            int product = a * b;
            int low = product & '\uffff';
            int high = product >>> 16;
            // Since 65536 is -1 mod 65537, high*65536 + low equals low - high; when that is
            // negative, adding 1 and masking matches adding 65537. For 0x8000 * 2 = 0x10000, low 0
            // and high 1 give 0, meaning 65536.
            result = low - high + (low < high ? 1 : 0);
        }
        return result & '\uffff';
    }

    private void rounds(int[] key, byte[] in, byte[] out) {
        int k = 0;
        int x1 = readWord(in, 0);
        int x2 = readWord(in, 2);
        int x3 = readWord(in, 4);
        int x4 = readWord(in, 6);

        // Each round uses six subkeys, so eight rounds take key[0..47] and the output step below
        // takes key[48..51]; key needs 52 entries and in and out 8 bytes each.
        for (int round = 0; round < 8; ++round) {
            int subkey = key[k++];
            x1 = multiplyMod(x1, subkey);
            subkey = key[k++];
            x2 += subkey;
            x2 &= 65535;
            subkey = key[k++];
            x3 += subkey;
            x3 &= 65535;
            subkey = key[k++];
            x4 = multiplyMod(x4, subkey);
            // Keeps the middle words from before the XOR; the last two XORs with them swap x2 and
            // x3 between rounds.
            int t1 = x3;
            int t2 = x2;
            x3 ^= x1;
            x2 ^= x4;
            subkey = key[k++];
            x3 = multiplyMod(x3, subkey);
            x2 += x3;
            x2 &= 65535;
            subkey = key[k++];
            x2 = multiplyMod(x2, subkey);
            x3 += x2;
            x3 &= 65535;
            x1 ^= x2;
            x4 ^= x3;
            x2 ^= t1;
            x3 ^= t2;
        }

        x1 = multiplyMod(x1, key[k++]);
        x3 += key[k++];
        x3 &= '\uffff';
        x2 += key[k++];
        x2 &= '\uffff';
        x4 = multiplyMod(x4, key[k]);
        // Writing x3 before x2 cancels the swap left by the last round.
        writeWord(x1, out, 0);
        writeWord(x3, out, 2);
        writeWord(x2, out, 4);
        writeWord(x4, out, 6);
    }

    private int[] expandKey(byte[] userKey) {
        int[] z = new int[52];
        // Shorter keys are right-aligned into 16 bytes behind leading zeros.
        if (userKey.length < 16) {
            byte[] tmpKey = new byte[16];
            System.arraycopy(userKey, 0, tmpKey, tmpKey.length - userKey.length, userKey.length);
            userKey = tmpKey;
        }

        int i;
        for (i = 0; i < 8; ++i) {
            z[i] = readWord(userKey, i << 1);
        }

        // Each new word joins the low 7 bits of one earlier word with the high 9 bits of the next,
        // which reads the 128-bit key rotated left 25 bits per group of eight; z[8] is z[1]'s low
        // 7 bits then z[2]'s top 9. Positions 6 and 7 of a group reach back 14 or 15 to wrap to
        // the previous group's start.
        for (i = 8; i < 52; ++i) {
            if ((i & 7) < 6) {
                z[i] = (z[i - 7] & 127) << 9 | z[i - 6] >> 7;
                z[i] &= '\uffff';
            } else if ((i & 7) == 6) {
                z[i] = (z[i - 7] & 127) << 9 | z[i - 14] >> 7;
                z[i] &= '\uffff';
            } else {
                z[i] = (z[i - 15] & 127) << 9 | z[i - 14] >> 7;
                z[i] &= '\uffff';
            }
        }

        return z;
    }

    /**
     * Multiplicative inverse mod 65537 by the extended Euclidean algorithm; 0 (meaning 65536) and
     * 1 are their own inverses. For x = 2: t1 = 32768 and y = 1, so the loop is skipped and 1 -
     * 32768 masked gives 32769, and 2 * 32769 = 65538, which is 1 mod 65537.
     */
    private static int inverseMod(int x) {
        if (x < 2) {
            return x;
        } else {
            int t0 = 1;
            int t1 = 65537 / x;
            int y = 65537 % x;
            while (y != 1) {
                int q = x / y;
                x %= y;
                t0 += q * t1;
                t0 &= '\uffff';
                if (x == 1) {
                    return t0;
                }

                q = y / x;
                y %= x;
                t1 += q * t0;
                t1 &= '\uffff';
            }

            return 1 - t1 & '\uffff';
        }
    }

    /**
     * Additive inverse mod 65536; 1 gives 65535.
     */
    private static int negateMod(int x) {
        return 0 - x & '\uffff';
    }

    /**
     * Builds the decryption schedule from the back: each encryption round's four input keys
     * become, inverted or negated, the output keys of the matching decryption round, and each
     * round's two inner multiply keys move over unchanged in reverse round order.
     */
    private int[] invertKey(int[] key) {
        int t = 0, k = 52, i = 0;

        int t1 = key[t++];
        t1 = inverseMod(t1);
        int t2 = key[t++];
        t2 = negateMod(t2);
        int t3 = key[t++];
        t3 = negateMod(t3);
        int t4 = key[t++];
        t4 = inverseMod(t4);
        int[] newKey = new int[52];
        newKey[--k] = t4;
        newKey[--k] = t3;
        newKey[--k] = t2;
        newKey[--k] = t1;

        for (i = 1; i < 8; ++i) {
            t1 = key[t++];
            t2 = key[t++];
            newKey[--k] = t2;
            newKey[--k] = t1;
            t1 = key[t++];
            t2 = key[t++];
            t3 = key[t++];
            t4 = key[t++];
            t1 = inverseMod(t1);
            t3 = negateMod(t3);
            t2 = negateMod(t2);
            t4 = inverseMod(t4);
            // Inner groups store the negated add keys swapped, t3 ahead of t2, to match the word
            // swap between rounds; the first and last groups keep their order.
            newKey[--k] = t4;
            newKey[--k] = t2;
            newKey[--k] = t3;
            newKey[--k] = t1;
        }

        t1 = key[t++];
        t2 = key[t++];
        newKey[--k] = t2;
        newKey[--k] = t1;
        t1 = key[t++];
        t1 = inverseMod(t1);
        t2 = key[t++];
        t3 = key[t++];
        t4 = key[t];
        t2 = negateMod(t2);
        t3 = negateMod(t3);
        t4 = inverseMod(t4);
        newKey[--k] = t4;
        newKey[--k] = t3;
        newKey[--k] = t2;
        newKey[--k] = t1;
        return newKey;
    }

    private int[] makeSubkeys(boolean encrypt, byte[] keyData) {
        if (encrypt) {
            return expandKey(keyData);
        } else {
            int[] key = expandKey(keyData);
            return invertKey(key);
        }
    }

    /**
     * Always adds 1 to blockSize bytes, each holding the pad count: 5 bytes in 8-byte blocks gain
     * three 3s, and a full 16-byte key gains sixteen 16s.
     */
    private static byte[] padToBlock(byte[] data, int blockSize) {
        int nl;
        int len = data.length;
        int padSize = blockSize - len % blockSize;
        byte[] padded = new byte[nl = len + padSize];
        System.arraycopy(data, 0, padded, 0, len);

        for (int i = len; i < nl; ++i) {
            padded[i] = (byte) padSize;
        }

        return padded;
    }

    private byte[] processBlocks(byte[] keyData, byte[] inputData, boolean encrypt) {
        // A 16-byte key grows to 32 bytes here, but only the first 16 are copied below; a shorter
        // key is filled out with pad bytes.
        keyData = padToBlock(keyData, 16);
        if (encrypt) {
            inputData = padToBlock(inputData, 8);
        }
        // Only encryption pads the data; when decrypting, bytes past the last whole 8-byte block
        // are dropped.
        int blockCount = inputData.length / 8;
        byte[] output = new byte[blockCount * 8];

        // Blocks are handled independently with the same key, so equal input blocks give equal
        // output blocks.
        for (int i = 0; i < blockCount; ++i) {
            byte[] fixedKey = new byte[16];
            byte[] fixedData = new byte[8];
            System.arraycopy(keyData, 0, fixedKey, 0, 16);
            System.arraycopy(inputData, i * 8, fixedData, 0, 8);
            byte[] result = cryptBlock(fixedKey, fixedData, encrypt);
            System.arraycopy(result, 0, output, i * 8, 8);
        }

        return output;
    }

    private static byte[] hexToBytes(byte[] hex) {
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        } else {
            byte[] bytes = new byte[hex.length / 2];

            // Each pair of characters is parsed base 16 and cast to a byte, so "ff" becomes -1; a
            // non-hex pair makes parseInt throw.
            for (int i = 0; i < hex.length; i += 2) {
                String hexByte = new String(hex, i, 2);
                bytes[i / 2] = (byte) Integer.parseInt(hexByte, 16);
            }

            return bytes;
        }
    }
}
