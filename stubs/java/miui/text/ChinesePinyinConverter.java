// Stand-in for the vendor framework's pinyin converter, handing on to pinyin4j. Token types: 1 Latin,
// 2 Chinese with its pinyin in target, 3 anything else.
package miui.text;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.util.ArrayList;

public class ChinesePinyinConverter {

    private static final ChinesePinyinConverter INSTANCE = new ChinesePinyinConverter();

    public static class Token {
        public int type;
        public String source;
        public String target;
    }

    public static ChinesePinyinConverter getInstance() {
        return INSTANCE;
    }

    public ArrayList<Token> get(String input, boolean fullPinyin, boolean withTone) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (input == null) {
            return tokens;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(withTone ? HanyuPinyinToneType.WITH_TONE_NUMBER : HanyuPinyinToneType.WITHOUT_TONE);
        for (int k = 0; k < input.length(); k++) {
            char c = input.charAt(k);
            Token token = new Token();
            token.source = String.valueOf(c);
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                // not a Chinese character
            }
            if (pinyin != null && pinyin.length > 0) {
                token.type = 2;
                token.target = fullPinyin ? pinyin[0] : pinyin[0].substring(0, 1);
            } else if (c < 128 && Character.isLetterOrDigit(c)) {
                token.type = 1;
                token.target = token.source;
            } else {
                token.type = 3;
                token.target = token.source;
            }
            tokens.add(token);
        }
        return tokens;
    }
}
