/*
 * Reversibly encodes a string with a text key and decodes it back, using an alphabet of 32
 * symbols, the digits '0'–'5' and the letters 'a'–'z'. encode XORs each character with
 * per-position key bytes from buildKeyBytes, swaps neighbouring positions, XORs again, and rotates
 * the 8-bit result left by two bits. Each result is written as two symbols, so the output is twice
 * the input length. decode undoes these steps in reverse order and needs the same key. padString
 * left-pads binary strings to 8 digits for the bit rotation.
 */
package com.galnovio.wonderfie.util;

import java.util.HashMap;
import java.util.Map;

public final class KeyedTextCodec {
    private static int RIGHT_PAD_MODE; // 右补齐
    private static int LEFT_PAD_MODE;  // 从左补齐  默认
    
    static {
        RIGHT_PAD_MODE = 1;
        LEFT_PAD_MODE = 0;
    }
    
    /**
     * An empty key makes t % keylen divide by zero for any non-empty source.
     */
    public static String encode(String source, String key){
    char[] tmppassChars = new char[32];
    int n = 0;
    for ( byte i=48; i<54; i++ ) {
        //0-5
        tmppassChars[n] = (char)i;
        n++;
    }
    for (byte j=97;j<=122; j++) {
        //a-z
        tmppassChars[n]=(char)j;
        n ++;
    }

    int keybytes[] = buildKeyBytes(key);
    String obfbpws = "";
    int len = source.length();
    int keylen = key.length();
    int fbytes[] = new int[len];
    for ( int t=0; t<len; t++ ) {
        int kindex = t % keylen ;
        int tindex = t;
        if(tindex%2==0)
            tindex = (tindex!=len-1)?t+1:t;
        else
        tindex = t-1;
        // Positions are swapped in pairs (0↔1, 2↔3, …); with an odd length the last character
        // stays in place.
        fbytes[tindex] = ((int)source.charAt(t)) ^ (keybytes[kindex]);
    }
    for ( int g=0; g<len; g++ ) {
        int index = g%keylen;
        
        String fhes = padString(Integer.toString((fbytes[g]^(keybytes[index])), 2),"0",LEFT_PAD_MODE );
        // Rotates the 8 binary digits left by two; value 01000001 becomes 00000101 = 5.
        int fbyteInt = Integer.valueOf(fhes.substring(2,8)+fhes.substring(0,2), 2);
        int shwf = fbyteInt % 32;
        fbyteInt = (fbyteInt - shwf )/32;
        // Low five bits pick the second symbol, and the high three bits XORed with them pick the
        // first; 5 with high bits 0 gives "55".
        obfbpws += Character.toString(tmppassChars[fbyteInt ^ shwf]) + Character.toString(tmppassChars[shwf]);
    }
    return obfbpws.toUpperCase();

}

public static String decode(String source, String key){
    Map<Character,Integer> dpass = new HashMap<Character,Integer>();
    
    int n = 0;
    for ( byte i=48; i<54; i++ ) {
        //0-5
        dpass.put(new Character((char)i), new Integer(n));
        n++;
    }
    for (byte j=97;j<=122; j++) {
        //a-z
        dpass.put(new Character((char)j), new Integer(n));
        n++;
    }
    String thepass = source.toLowerCase();
    int keybytes[] = buildKeyBytes(key);
    int keylen = key.length();
    // Pairs of symbols are read, so an odd trailing character is ignored.
    int len = thepass.length() / 2;
    int fbytes[] = new int[len];
    for ( int g=0; g<len; g++ ) {
        
        // A character outside the 32-symbol alphabet gets null from the map, and unboxing it
        // throws NullPointerException.
        int shwf = ((Integer) dpass.get(new Character(thepass.charAt(g*2)))).intValue();
        int fbyte = (Integer) dpass.get(new Character(thepass.charAt(g*2+1))).intValue();

        // Undoes encode's XOR of the high bits, because the second symbol holds the low five bits
        // unchanged.
        int fshw = fbyte ^ shwf;
        fbyte = fshw * 32 + fbyte;
        
        String fhex = Integer.toString(fbyte, 2);
        fhex = padString(fhex,"0",LEFT_PAD_MODE);
        // Rotates right by two, reversing encode's left rotation.
        fbyte = Integer.valueOf(fhex.substring(6,8)+fhex.substring(0,6), 2);
        int kindex = g%keylen;
        int tindex = g;
        if(tindex%2==0)
            tindex = (tindex!=len-1)?g+1:g;
        else
            tindex = g-1;
        // The value at position g was XORed last with key byte g % keylen; undoing it here and
        // storing at the swapped index restores the original order for the final XOR.
        fbytes[tindex] = (fbyte ^ keybytes[kindex]);
    }
    String orip = "";
    for (int t=0; t<len; t++) {
        int kindex = t % keylen;
        orip += String.valueOf( (char) (fbytes[t] ^ keybytes[kindex]) );

    }
    return orip;
}
/**
 * For key "AB", the char codes are 65 and 66 and the reversed octal readings are 102 and 101,
 * giving key bytes 65^102 = 39 and 66^101 = 39.
 */
static private int[] buildKeyBytes(String keyString) {
    int keylen = keyString.length();
    int xor1[] = new int[keylen];
    int xor2[] = new int[keylen];  // octal digits of each char, read as decimal, in reverse order
    int xor[] = new int[keylen];
    int n = keylen;
    for ( int i=0; i<keylen; i ++ ) {
        xor1[i] = (int)keyString.charAt(i);
        n--;
        xor2[n] = Integer.valueOf(Integer.toString(xor1[i], 8));
    }
    for ( int k=0; k<keylen; k++ ) {
       xor[k] = xor1[k] ^ xor2[k];
    }
    return xor; 
    
}

//补齐
static private String padString(String beforestr, String paddedstr,int mode) {
    // Pads to exactly eight characters; longer input is returned unchanged. encode and decode
    // always pass left mode with a one-character pad.
    StringBuffer ResultStrBuf = new StringBuffer(beforestr);
    int ResultStrLen = ResultStrBuf.length();
    int paddedstrLen = paddedstr.length();
    int alllen = 8;
    if ( ResultStrLen >= alllen ) {
        return ResultStrBuf.toString();
    }
    if ( mode == LEFT_PAD_MODE ) {
        do {
            int temp = alllen - ResultStrLen; //左补齐，
            if ( temp >= paddedstrLen ) {
                ResultStrBuf = ResultStrBuf.insert(0, paddedstr);
                ResultStrLen += paddedstrLen ;
            } else {
                // 如果paddedstrLen是2位的而剩下的temp只有1位，那么也补一位咯。
                String s = paddedstr.substring(paddedstrLen-temp); //不从头补
                ResultStrBuf = ResultStrBuf.insert(0, s);
                ResultStrLen += temp;
            }
        } while ( ResultStrLen < alllen );
    }
    if ( mode == RIGHT_PAD_MODE ) {
        do {
            int temp = alllen - ResultStrLen;
            if ( temp >= paddedstrLen ) {
                ResultStrBuf.append(paddedstr);
                ResultStrLen += paddedstrLen ;
            } else {
                String s = paddedstr.substring(0,temp);
                ResultStrBuf.append(s);
                ResultStrLen += temp;
            }
            
        } while ( ResultStrLen < alllen );
    }
    return ResultStrBuf.toString();

}
}
