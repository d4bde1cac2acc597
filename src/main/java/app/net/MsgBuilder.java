/*
 * Builds the binary packets the client writes to its socket, each one a String whose chars carry
 * byte values. Every public method packs its arguments, in order, into a String array and hands it
 * to encode along with a message code and a category value. Table-based methods pass category 1,
 * while the cat3, cat6 and cat10 methods pass the code as a literal with category 3, 6 or 10.
 * encode writes a six-char header and then, for each value, a one-based index marker, a two-char
 * length and the text. SocketClient.send turns the result into bytes with the platform default
 * encoding.
 */
package app.net;

import unnamed.ByteCodec;

public final class MsgBuilder {
    /**
     * codesA[i] is 10 + i. login uses index 0, msg11 index 1, msg12 index 2 and msg15 index 5.
     */
    private static int[] codesA = {
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };
    /**
     * codesB[i] is 100 + i, so for example msg114 uses codesB[14], which is 114.
     */
    private static int[] codesB = {
        100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
        114, 115, 116, 117, 118, 119
    };
    /**
     * codesC[i] is 50 + i. msg50 through msg53 use indexes 0 to 3.
     */
    private static int[] codesC = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};

    /**
     * codesD[i] is 190 + i, so msg193 uses codesD[3], which is 193.
     */
    private static int[] codesD = {190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200};

    /**
     * codesE[i] is 240 + i. msg240 through msg243 use indexes 0 to 3.
     */
    private static int[] codesE = {240, 241, 242, 243, 244, 245, 246, 247, 248, 249};

    /**
     * codesF[i] is 30 + i, so idlePing uses codesF[5], which is 35.
     */
    private static int[] codesF = {30, 31, 32, 33, 34, 35, 36, 37, 38, 39};

    /**
     * Appends both chars to the buffer and returns that same buffer, so encode can keep chaining
     * on the result.
     */
    private static StringBuffer appendPair(char hi, char lo, StringBuffer sb) {
        sb.append(hi);
        sb.append(lo);

        return sb;
    }

    /**
     * Writes a four-char marker of zero, zero, c, zero. encode uses it for each value's one-based
     * index, so the first value is preceded by 0, 0, 1, 0.
     */
    public static StringBuffer appendChar(char c, StringBuffer sb) {
        sb.append((char) 0);
        sb.append((char) 0);
        sb.append(c);
        sb.append((char) 0);

        return sb;
    }

    // Splits a value into a high and a low byte
    private static char[] toChars(int value) {
        char[] chars = new char[] { 0, 0 };
        // Values below 256 leave the high char at 0. For example, 300 gives big 1 and small 44,
        // which are written as 1 then 44.
        if (value < 256) {
            chars[1] = (char) value;
        }
        else {
            int big = value / 256;
            int small = value % 256;
            chars[0] = (char) big;
            chars[1] = (char) small;
        }

        return chars;
    }

    // Packet: 0x99, code, 0, parts, total size; then per value its index, length and text
    private static String encode(String[] val, int code, int parts) {
        // The size counts the six header chars, six more per value (four for the index marker, two
        // for the length) and the text itself. One value "ab" gives 6 + 6 + 2 = 14.
        int size = val.length * 6 + 6;
        for (int i = 0; i < val.length; i++) {
            size += val[i].length();
        }

        char[] sc = toChars(size);
        StringBuffer buff = new StringBuffer();
        // SocketClient reads the same layout back: four chars, then the size as a big-endian
        // two-byte short that includes the header itself.
        buff.append((char) 153);
        buff.append((char) code);
        buff.append((char) 0);
        // The fourth header char is the category passed in as parts, not a count of the values.
        buff.append((char) parts);

        StringBuffer result = appendPair(sc[0], sc[1], buff);
        for (int i = 0; i < val.length; i++) {
            String curval = val[i];
            sc = toChars(curval.length());

            // The index counts from 1, so value i is marked with i + 1.
            result = appendChar((char) (i + 1), result);
            result = appendPair(sc[0], sc[1], result);
            result.append(curval);
        }

        return result.toString();
    }

    public static String login(String pass) {
        // Sends pass, a fixed client label and State.config[60]. SocketClient calls this with
        // State.config[5] when in mode 1.
        String[] vals = new String[] { pass, "max99 2.06", State.config[60] };
        return encode(vals, codesA[0], 1);
    }

    public static String msg11(String pass, String server, String ip,
                               String port) {
        // The eleven values include shortAddr and localAddress, which SocketClient sets after
        // connecting; their bytes go through ByteCodec.encode. State.options[3] becomes text by
        // appending an empty string.
        String platform = System.getProperty("microedition.platform");
        String[] vals = new String[] {
            pass,
            server,
            ByteCodec.encode(SocketClient.shortAddr.getBytes()),
            ByteCodec.encode(SocketClient.localAddress.getBytes()),
            ip,
            "max99 2.06",
            platform,
            Core.clientInfo,
            port,
            "3",
            State.options[3] + ""
        };

        return encode(vals, codesA[1], 1);
    }

    public static String msg12(String email, String password, String ip,
                               String port, String md5) {
        String[] vals = new String[] { email, password, ip, port, md5 };
        return encode(vals, codesA[2], 1);
    }

    public static String msg15(String msgid, String settings, String range,
                               String gfactor) {
        String[] vals = new String[] { msgid, settings, range, gfactor };
        return encode(vals, codesA[5], 1);
    }

    public static String msg100(String to) {
        String[] vals = new String[] { to };
        return encode(vals, codesB[0], 1);
    }

    public static String msg101(String to) {
        String[] vals = new String[] { to };
        return encode(vals, codesB[1], 1);
    }

    public static String keepAlive() {
        // An empty value list gives a bare six-char header whose size field is 6, the smallest
        // size SocketClient accepts when reading.
        String[] vals = new String[] {  };
        return encode(vals, codesB[2], 1);
    }

    public static String msg103(String val) {
        String[] vals = new String[] { val };
        return encode(vals, codesB[3], 1);
    }

    public static String msg104(String val) {
        String[] vals = new String[] { val };
        return encode(vals, codesB[4], 1);
    }

    public static String msg105(String buddyid, String status) {
        String[] vals = new String[] { buddyid, status };
        return encode(vals, codesB[5], 1);
    }

    public static String msg106(String buddyid, String addRem) {
        String[] vals = new String[] { buddyid, addRem };
        return encode(vals, codesB[6], 1);
    }

    public static String msg107(String buddyid, String privval) {
        String[] vals = new String[] { buddyid, privval };
        return encode(vals, codesB[7], 1);
    }

    public static String msg108(String recvd, String online) {
        String[] vals = new String[] { recvd, online };
        return encode(vals, codesB[8], 1);
    }

    public static String msg114() {
        String[] vals = new String[] {  };
        return encode(vals, codesB[14], 1);
    }

    public static String msg115() {
        String[] vals = new String[] {  };
        return encode(vals, codesB[15], 1);
    }

    public static String msg117(String to, String status, String ulimit,
                                String dlimit, String flags) {
        String[] vals = new String[] { to, status, ulimit, dlimit, flags };
        return encode(vals, codesB[17], 1);
    }

    public static String msg50(String userName, String password, String email,
                               String uid) {
        // State.config[5] is lowercased, trimmed and passed through Core.shorten with 39 before it
        // becomes the third value, between password and email.
        String mname = State.config[5].toLowerCase().trim();

        String[] vals = new String[] { userName, password, Core.shorten(mname, 39), email, uid };
        return encode(vals, codesC[0], 1);
    }

    public static String msg51(String to) {
        String[] vals = new String[] { to };
        return encode(vals, codesC[1], 1);
    }

    public static String msg52(String to) {
        String[] vals = new String[] { to };
        return encode(vals, codesC[2], 1);
    }

    public static String msg53(String to, String vals1) {
        String[] vals = new String[] { to, vals1 };
        return encode(vals, codesC[3], 1);
    }

    public static String msg190(String callMan, String code) {
        // HttpFetcher type 30 sends this with the whole fetched body as callMan.
        String[] vals = new String[] { callMan, code };
        return encode(vals, codesD[0], 1);
    }

    public static String msg193(String callMan, String code, String uid) {
        String[] vals = new String[] { callMan, code, uid };
        return encode(vals, codesD[3], 1);
    }

    public static String msg194(String callMan, String status) {
        String[] vals = new String[] { callMan, status };
        return encode(vals, codesD[4], 1);
    }

    public static String msg240(String callId, String hasVideo) {
        String[] vals = new String[] { callId, hasVideo };
        return encode(vals, codesE[0], 1);
    }

    public static String msg241(String callId, String sdp) {
        String[] vals = new String[] { callId, sdp };
        return encode(vals, codesE[1], 1);
    }

    public static String msg242(String callId) {
        String[] vals = new String[] { callId };
        return encode(vals, codesE[2], 1);
    }

    public static String msg243(String callId, String vals1) {
        String[] vals = new String[] { callId, vals1 };
        return encode(vals, codesE[3], 1);
    }

    public static String msg31() {
        String[] vals = new String[] {  };
        return encode(vals, codesF[1], 1);
    }

    public static String msg33() {
        String[] vals = new String[] {  };
        return encode(vals, codesF[3], 1);
    }

    public static String idlePing() {
        String[] vals = new String[] {  };
        return encode(vals, codesF[5], 1);
    }

    public static String msg36() {
        String[] vals = new String[] {  };
        return encode(vals, codesF[6], 1);
    }

    public static String cat10Msg0(String start, String limit, String lang,
                                   String cinema) {
        String[] vals = new String[] { start, limit, lang, cinema };
        // The cat10 methods pass their message code as a literal, not through a lookup table,
        // always with category 10.
        return encode(vals, 0, 10);
    }

    public static String cat10Msg1(String start, String limit) {
        String[] vals = new String[] { start, limit };
        return encode(vals, 1, 10);
    }

    public static String cat10Msg2() {
        String[] vals = new String[] {  };
        return encode(vals, 2, 10);
    }

    public static String cat10Msg30(String id, String q, String q1, String q2) {
        String[] vals = new String[] { id, q, q1, q2 };
        return encode(vals, 30, 10);
    }

    public static String cat10Msg31(String q) {
        String[] vals = new String[] { q };
        return encode(vals, 31, 10);
    }

    public static String cat10Msg33(String q, String q1) {
        String[] vals = new String[] { q, q1 };
        return encode(vals, 33, 10);
    }

    public static String cat10Msg34(String q, String q2) {
        String[] vals = new String[] { q, q2 };
        return encode(vals, 34, 10);
    }

    public static String cat10Msg35(String q, String q1) {
        String[] vals = new String[] { q, q1 };
        return encode(vals, 35, 10);
    }

    public static String cat10Msg37(String q, String q2) {
        String[] vals = new String[] { q, q2 };
        return encode(vals, 37, 10);
    }

    public static String cat10Msg39() {
        String[] vals = new String[] {  };
        return encode(vals, 39, 10);
    }

    public static String cat6Msg3(String first) {
        // mid is the millisecond clock as decimal text with its first three digits dropped,
        // keeping the digits that change fastest.
        String mid = System.currentTimeMillis() + "";
        mid = mid.substring(3);

        // first is sent twice: once as text and once as its bytes run through ByteCodec.encode.
        String[] vals = new String[] { first, mid, ByteCodec.encode(first.getBytes()) };
        return encode(vals, 3, 6);
    }

    public static String cat6Msg1(String first) {
        String mid = System.currentTimeMillis() + "";
        mid = mid.substring(3);

        String[] vals = new String[] { first, mid, ByteCodec.encode(first.getBytes()) };
        return encode(vals, 1, 6);
    }

    public static String cat6Msg2(String first, String second, String lastip) {
        String mid = System.currentTimeMillis() + "";
        mid = mid.substring(3);

        // Unlike cat6Msg1, cat6Msg3 and cat6Msg20, mid goes last here and no ByteCodec form of
        // first is added.
        String[] vals = new String[] { first, second, lastip, mid };
        return encode(vals, 2, 6);
    }

    public static String cat6Msg4() {
        String[] vals = new String[] {  };
        return encode(vals, 4, 6);
    }

    public static String cat6Msg20(String first) {
        String mid = System.currentTimeMillis() + "";
        mid = mid.substring(3);

        String[] vals = new String[] { first, mid, ByteCodec.encode(first.getBytes()) };
        return encode(vals, 20, 6);
    }

    public static String cat6Msg21() {
        String[] vals = new String[] {  };
        return encode(vals, 21, 6);
    }

    public static String cat6Msg22() {
        String[] vals = new String[] {  };
        return encode(vals, 22, 6);
    }

    public static String cat3Msg121() {
        // new String[0] acts like the empty literal arrays and yields a header-only packet of size
        // 6.
        return encode(new String[0], 121, 3);
    }
}
