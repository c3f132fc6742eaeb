/*
 * Computes the MD5 digest of a string as 32 lowercase hex characters. toWordArray pads the text
 * into 16-word blocks. md5Hex then runs each block through 64 steps in four rounds (roundF,
 * roundG, roundH, roundI), all built on md5Step. The four chaining words carry from block to
 * block, and toHex prints each word.
 */
package unnamed;

public final class Md5Hasher
{
  public String hexChars = "0123456789abcdef";

  /**
   * Prints the four bytes lowest first, each as high nibble then low nibble; 0x01020304 becomes
   * "04030201".
   */
  private String toHex(int value)
  {
    String result = "";
    for (int byteIndex = 0; byteIndex <= 3; ++byteIndex)
    {
      result = new StringBuffer(String.valueOf(result))
          .append(hexChars.charAt(value >> byteIndex * 8 + 4 & 0xF))
          .append(hexChars.charAt(value >> byteIndex * 8 & 0xF)).toString();
    }

    return result;
  }

  private static int[] toWordArray(String message)
  {
    int blocks;
    // A block is 64 bytes and the tail needs one padding byte plus 8 length bytes. With 3
    // characters, (11 >> 6) + 1 gives 1 block. With 56 characters, (64 >> 6) + 1 gives 2 blocks.
    int[] words = new int[(blocks = (message.length() + 8 >> 6) + 1) * 16];
    for (int j = 0; j < blocks * 16; ++j)
    {
      words[j] = 0;
    }

    int charIndex;
    for (charIndex = 0; charIndex < message.length(); ++charIndex)
    {
      // Little-endian packing: for "abc", 'a' fills bits 0-7 of words[0], 'b' fills bits 8-15 and
      // 'c' fills bits 16-23.
      words[charIndex >> 2] |= message.charAt(charIndex) << charIndex % 4 * 8;
    }

    // Padding bit after the message, then the message length in bits
    words[charIndex >> 2] |= 128 << charIndex % 4 * 8;
    // For "abc", words[14] becomes 24 and words[15], the high half of the length, stays 0. An
    // empty string still yields one block holding only the padding byte.
    words[blocks * 16 - 2] = message.length() * 8;
    return words;
  }

  /**
   * Adds modulo 2^32 by summing the low 31 bits, whose carry may set bit 31, then XOR-ing in both
   * sign bits. 0x80000000 + 0x80000000 gives 0, and the two sign bits cancel.
   */
  private static int addUnsigned(int x, int y)
  {
    return (x & 0x7FFFFFFF) + (y & 0x7FFFFFFF) ^ x & -2147483648 ^ y & 
      -2147483648;
  }

  /**
   * The unsigned >>> brings the high n bits back in at the bottom without sign fill; every call
   * passes n from 4 to 23.
   */
  private static int rotateLeft(int x, int n) {
    return x << n | x >>> 32 - n;
  }

  /**
   * Adds f, the message word x and the constant t to a, rotates left by s and adds b. The result
   * becomes the newest register value for the next step.
   */
  private int md5Step(int f, int a, int b, int x, int s, int t)
  {
    return addUnsigned(rotateLeft(addUnsigned(addUnsigned(a, f), 
      addUnsigned(x, t)), s), b);
  }

  /**
   * Computes c XOR (b OR NOT d); XOR with 0xFFFFFFFF is bitwise NOT.
   */
  private int roundI(int a, int b, int c, int d, int x, int s, int t) {
    return md5Step(c ^ (b | d ^ 0xFFFFFFFF), a, b, x, s, t);
  }
  /**
   * Each bit comes from c where b is 1, and from d where b is 0.
   */
  private int roundF(int a, int b, int c, int d, int x, int s, int t) {
    return md5Step(b & c | (b ^ 0xFFFFFFFF) & d, a, b, x, s, t);
  }
  /**
   * Each bit comes from b where d is 1, and from c where d is 0.
   */
  private int roundG(int a, int b, int c, int d, int x, int s, int t) {
    return md5Step(b & d | c & (d ^ 0xFFFFFFFF), a, b, x, s, t);
  }
  /**
   * Bitwise parity of b, c and d.
   */
  private int roundH(int a, int b, int c, int d, int x, int s, int t) {
    return md5Step(b ^ c ^ d, a, b, x, s, t);
  }

  public final String md5Hex(String message)
  {
    int[] words = toWordArray(message);

    int a = 1732584193;
    int b = -271733879;
    int c = -1732584194;
    int d = 271733878;
    for (int offset = 0; offset < words.length; offset += 16) {
      // The state at block entry, added back at the end so each block builds on the previous one.
      int savedA = a;
      int savedB = b;
      int savedC = c;
      int savedD = d;

      // Round one reads words 0 to 15 in order. Each output slides through the argument slots of
      // the next three steps, so only a round's last four outputs reach the next round.
      int f0 = roundF(a, b, c, d, words[(offset + 0)], 7, -680876936);
      int f1 = roundF(d, f0, b, c, words[(offset + 1)], 12, -389564586);
      int f2 = roundF(c, f1, f0, b, words[(offset + 2)], 17, 606105819);
      int f3 = roundF(b, f2, f1, f0, words[(offset + 3)], 22, -1044525330);
      int f4 = roundF(f0, f3, f2, f1, words[(offset + 4)], 7, -176418897);
      int f5 = roundF(f1, f4, f3, f2, words[(offset + 5)], 12, 1200080426);
      int f6 = roundF(f2, f5, f4, f3, words[(offset + 6)], 17, -1473231341);
      int f7 = roundF(f3, f6, f5, f4, words[(offset + 7)], 22, -45705983);
      int f8 = roundF(f4, f7, f6, f5, words[(offset + 8)], 7, 1770035416);
      int f9 = roundF(f5, f8, f7, f6, words[(offset + 9)], 12, -1958414417);
      int f10 = roundF(f6, f9, f8, f7, words[(offset + 10)], 17, -42063);
      int f11 = roundF(f7, f10, f9, f8, words[(offset + 11)], 22, -1990404162);
      int f12 = roundF(f8, f11, f10, f9, words[(offset + 12)], 7, 
        1804603682);
      int f13 = roundF(f9, f12, f11, f10, words[(offset + 13)], 12, 
        -40341101);
      int f14 = roundF(f10, f13, f12, f11, words[(offset + 14)], 17, 
        -1502002290);
      int f15 = roundF(f11, f14, f13, f12, words[(offset + 15)], 22, 
        1236535329);
      // Round two reads word (1 + 5i) mod 16: 1, 6, 11, 0, 5, and so on.
      int g0 = roundG(f12, f15, f14, f13, words[(offset + 1)], 5, -165796510);
      int g1 = roundG(f13, g0, f15, f14, words[(offset + 6)], 9, -1069501632);
      int g2 = roundG(f14, g1, g0, f15, words[(offset + 11)], 14, 643717713);
      int g3 = roundG(f15, g2, g1, g0, words[(offset + 0)], 20, -373897302);
      int g4 = roundG(g0, g3, g2, g1, words[(offset + 5)], 5, -701558691);
      int g5 = roundG(g1, g4, g3, g2, words[(offset + 10)], 9, 38016083);
      int g6 = roundG(g2, g5, g4, g3, words[(offset + 15)], 14, -660478335);
      int g7 = roundG(g3, g6, g5, g4, words[(offset + 4)], 20, -405537848);
      int g8 = roundG(g4, g7, g6, g5, words[(offset + 9)], 5, 568446438);
      int g9 = roundG(g5, g8, g7, g6, words[(offset + 14)], 9, -1019803690);
      int g10 = roundG(g6, g9, g8, g7, words[(offset + 3)], 14, -187363961);
      int g11 = roundG(g7, g10, g9, g8, words[(offset + 8)], 20, 1163531501);
      int g12 = roundG(g8, g11, g10, g9, words[(offset + 13)], 5, -1444681467);
      int g13 = roundG(g9, g12, g11, g10, words[(offset + 2)], 9, -51403784);
      int g14 = roundG(g10, g13, g12, g11, words[(offset + 7)], 14, 1735328473);

      int g15 = roundG(g11, g14, g13, g12, words[(offset + 12)], 20, 
        -1926607734);
      // Round three reads word (5 + 3i) mod 16: 5, 8, 11, 14, 1, and so on.
      int h0 = roundH(g12, g15, g14, g13, words[(offset + 5)], 4, -378558);
      int h1 = roundH(g13, h0, g15, g14, words[(offset + 8)], 11, -2022574463);
      int h2 = roundH(g14, h1, h0, g15, words[(offset + 11)], 16, 1839030562);
      int h3 = roundH(g15, h2, h1, h0, words[(offset + 14)], 23, -35309556);
      int h4 = roundH(h0, h3, h2, h1, words[(offset + 1)], 4, -1530992060);
      int h5 = roundH(h1, h4, h3, h2, words[(offset + 4)], 11, 1272893353);
      int h6 = roundH(h2, h5, h4, h3, words[(offset + 7)], 16, -155497632);
      int h7 = roundH(h3, h6, h5, h4, words[(offset + 10)], 23, -1094730640);
      int h8 = roundH(h4, h7, h6, h5, words[(offset + 13)], 4, 681279174);
      int h9 = roundH(h5, h8, h7, h6, words[(offset + 0)], 11, -358537222);
      int h10 = roundH(h6, h9, h8, h7, words[(offset + 3)], 16, -722521979);
      int h11 = roundH(h7, h10, h9, h8, words[(offset + 6)], 23, 76029189);
      int h12 = roundH(h8, h11, h10, h9, words[(offset + 9)], 4, -640364487);
      int h13 = roundH(h9, h12, h11, h10, words[(offset + 12)], 11, -421815835);
      int h14 = roundH(h10, h13, h12, h11, words[(offset + 15)], 16, 530742520);
      int h15 = roundH(h11, h14, h13, h12, words[(offset + 2)], 23, -995338651);
      // Round four reads word 7i mod 16: 0, 7, 14, 5, 12, and so on.
      int k0 = roundI(h12, h15, h14, h13, words[(offset + 0)], 6, -198630844);
      int k1 = roundI(h13, k0, h15, h14, words[(offset + 7)], 10, 1126891415);
      int k2 = roundI(h14, k1, k0, h15, words[(offset + 14)], 15, -1416354905);
      int k3 = roundI(h15, k2, k1, k0, words[(offset + 5)], 21, -57434055);
      int k4 = roundI(k0, k3, k2, k1, words[(offset + 12)], 6, 1700485571);
      int k5 = roundI(k1, k4, k3, k2, words[(offset + 3)], 10, -1894986606);
      int k6 = roundI(k2, k5, k4, k3, words[(offset + 10)], 15, -1051523);
      int k7 = roundI(k3, k6, k5, k4, words[(offset + 1)], 21, -2054922799);
      int k8 = roundI(k4, k7, k6, k5, words[(offset + 8)], 6, 1873313359);
      int k9 = roundI(k5, k8, k7, k6, words[(offset + 15)], 10, -30611744);
      int k10 = roundI(k6, k9, k8, k7, words[(offset + 6)], 15, -1560198380);
      int k11 = roundI(k7, k10, k9, k8, words[(offset + 13)], 21, 1309151649);
      int k12 = roundI(k8, k11, k10, k9, words[(offset + 4)], 6, -145523070);
      int k13 = roundI(k9, k12, k11, k10, words[(offset + 11)], 10, -1120210379);
      int k14 = roundI(k10, k13, k12, k11, words[(offset + 2)], 15, 718787259);

      int k15 = roundI(k11, k14, k13, k12, words[(offset + 9)], 21, 
        -343485551);

      // Steps write into a, d, c, b in turn, so k12 lands in a, k15 in b, k14 in c and k13 in d.
      a = addUnsigned(k12, savedA);
      b = addUnsigned(k15, savedB);
      c = addUnsigned(k14, savedC);
      d = addUnsigned(k13, savedD);
    }

    // The digest text is a, b, c, d in that order, each as eight digits from toHex.
    return new StringBuffer(String.valueOf(toHex(a))).append(toHex(b)).append(
      toHex(c)).append(toHex(d)).toString();
  }
}
