package unnamed;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.brarano.finmonitor.core.utils.DataUtils;
import com.brarano.finmonitor.core.utils.DiffUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateParser {

    public final static SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
    public final static String sumWord = StringDecoder.decode("S0dFBj8IFERIVRRHSStcL11NNDIJFF0UXUVbH0c2AD4wC15NGkEyBVtZWgY9R0IwMwpCXVBb");
    public final static String successWord = StringDecoder.decode("SzM+BUo=");
    public final static String currencyWord = StringDecoder.decode("SzQzcgcwHChPTw==");
    public final static String categoryWord = StringDecoder.decode("S0FGBw==");
    public final static String cardWord = StringDecoder.decode("SzMJBUo=");

    public final static GroupedMap<String, String> keywordByPlaceholder = new GroupedMap<String, String>() {
        {
            put("{sum}", sumWord);
            put("{card}", cardWord);
            put("{category}", categoryWord);
            put("{currency}", currencyWord);
            put("{success}", successWord);
            put("{fail}", successWord);
            put("{type}", successWord);
        }
    };

    public final static GroupedMap<String, String> symbolByPlaceholder = new GroupedMap<String, String>() {
        {
            put("{card}", "✓✓✓✓");
            put("{sum}", "❤❤❤❤");
            put("{category}", "✑✑✑✑");
            put("{currency}", "✐✐✐✐");
            put("{success}", "➉➉➉➉");
            put("{fail}", "✠✠✠✠");
            put("{type}", "➙➙➙➙");
        }
    };

    public final static GroupedMap<String, String> placeholderBySymbol = new GroupedMap<String, String>() {
        {
            put("✓✓✓✓", "{card}");
            put("❤❤❤❤", "{sum}");
            put("✑✑✑✑", "{category}");
            put("✐✐✐✐", "{currency}");
            put("➉➉➉➉", "{success}");
            put("✠✠✠✠", "{fail}");
            put("➙➙➙➙", "{type}");
        }
    };

    public static boolean containsSymbol(String s) {
        for (String symb : placeholderBySymbol.keySet()) {
            if (s.contains(symb)) {
                return true;
            }
        }
        return false;
    }

    public static final Comparator<Map.Entry<String, int[]>> byStartIndex = new Comparator<Map.Entry<String, int[]>>() {
        @Override
        public int compare(Map.Entry<String, int[]> lhs, Map.Entry<String, int[]> rhs) {
            return lhs.getValue()[0] < rhs.getValue()[0] ? -1 : 1;
        }
    };

    public static String toJson(HashMap<String, int[]> map) {
        JSONObject obj = new JSONObject();

        try {
            for (String key : map.keySet()) {
                JSONArray value = new JSONArray();
                for (int positions : map.get(key)) {
                    value.put(positions);
                }
                obj.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    public static HashMap<String, int[]> fromJson(String s) {
        HashMap<String, int[]> map = new HashMap<>();

        try {
            JSONObject obj = new JSONObject(s);

            for (String key : keywordByPlaceholder.keySet()) {
                if (obj.has(key)) {
                    JSONArray array = obj.getJSONArray(key);
                    map.put(key, new int[] {array.getInt(0), array.getInt(1)});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    public static Spanned toHighlightedHtml(String body, HashMap<String, int[]> fields) {
        ArrayList<Map.Entry<String, int[]>> entryList = new ArrayList<>(fields.entrySet());
        Collections.sort(entryList, byStartIndex);

        StringBuilder resHtml = new StringBuilder();

        int prevEnd = 0;
        final Iterator<Map.Entry<String, int[]>> iterator = entryList.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, int[]> field = iterator.next();
            int start = field.getValue()[0];
            int end = field.getValue()[1];

            if (prevEnd < start) {
                String normalText = body.substring(prevEnd, start);
                normalText = normalText.replaceAll("\\d", "*");
                resHtml.append(normalText);
            }
            resHtml.append("<b>");
            resHtml.append(field.getKey());
            resHtml.append("</b>");

            if (iterator.hasNext()) {
                prevEnd = end;
            } else {
                if (body.length() > end) {
                    String normalText = body.substring(end, body.length());
                    normalText = normalText.replaceAll("\\d", "*");
                    resHtml.append(normalText);
                }
            }
        }

        return Html.fromHtml(resHtml.toString());
    }

    public static HashMap<String, String> extractFields(String body, HashMap<String, int[]> fields, String message) {
        ArrayList<Map.Entry<String, int[]>> entryList = new ArrayList<>(fields.entrySet());
        Collections.sort(entryList, byStartIndex);

        HashMap<String, String> result = new HashMap<>();
        StringBuilder resHtml = new StringBuilder();

        int prevEnd = 0;
        final Iterator<Map.Entry<String, int[]>> iterator = entryList.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, int[]> field = iterator.next();
            int start = field.getValue()[0];
            int end = field.getValue()[1];

            if ("{fail}".equals(field.getKey())) {
                String fail = body.substring(start, end);
                if (message.contains(fail)) {
                    result.put("{fail}", fail);
                    message = message.replace(fail, "");
                }
            } else {
                if (prevEnd < start)
                    resHtml.append(body.substring(prevEnd, start));
                resHtml.append(symbolByPlaceholder.get(field.getKey()));

                if (iterator.hasNext()) {
                    prevEnd = end;
                } else {
                    if (body.length() > end) {
                        resHtml.append(body.substring(end, body.length()));
                    }
                }
            }
        }

        LinkedList<DiffUtils.Diff> differences = DiffUtils.diff(resHtml.toString(), message.replaceAll("\\n", " "));
        DiffUtils.cleanup(differences);

        HashMap<String, String> templates = new HashMap<>();
        for (int i = 0; i < differences.size(); i++) {
            DiffUtils.Diff diff = differences.get(i);

            if ((diff.operation == DiffUtils.Operation.DELETE && !diff.text.contains(" ") && keywordByPlaceholder.containsKey(placeholderBySymbol.get(diff.text))) || containsSymbol(diff.text)) {
                // the following insert is consumed together with this delete
                int j = ++i;
                if (j < differences.size()) {
                    DiffUtils.Diff diffInsert = differences.get(j);
                    if (diffInsert.operation == DiffUtils.Operation.INSERT) {
                        String p = diff.text.replaceAll("[<\\(\\[\\{\\\\\\^\\-=\\$!\\|\\]\\}\\)\u200c\u200b\\?\\*\\+\\.>]", "\\\\$0");
                        templates.put(p, diffInsert.text);
                    }
                }
            }
        }

        for (String fk : templates.keySet()) {
            String template = templates.get(fk);

            ArrayList<String> t = new ArrayList<>(Arrays.asList(fk.split("\\s+")));
            HashSet<Integer> positions = new HashSet<>();
            for (int i = 0; i < t.size(); i++) {
                String sc = t.get(i);
                boolean hasPlaceholder = false;
                for (String placeholder : placeholderBySymbol.keySet()) {
                    if (sc.contains(placeholder)) {
                        hasPlaceholder = true;
                    }
                }
                if (!hasPlaceholder) {
                    positions.add(i);
                }
            }
            if (!positions.isEmpty()) {
                for (int i = 0; i < t.size(); i++) {
                    if (positions.contains(i)) {
                        t.set(i, "\\S+");
                    }
                }
                fk = TextUtils.join("\\s+", t);
            }

            String category = "";
            final String categoryPlaceholder = symbolByPlaceholder.get("{category}");
            if (fk.contains(categoryPlaceholder)) {
                int coordinates[] = fields.get("{category}");
                if (body.length() > coordinates[1]) {
                    String c = body.substring(coordinates[1], coordinates[1] + 1);
                    if (!" ".equals(c) && !".".equals(c)) {
                        HashMap<String, String> res = matchTemplate(template, fk, "");
                        if (null != res && res.containsKey("{category}") && res.get("{category}").contains(c)) {
                            fk = fk.replace(categoryPlaceholder, categoryPlaceholder + c);
                            category = c;
                        }
                    }
                }
            }

            HashMap<String, String> res = matchTemplate(template, fk, category);
            if (null != res)
                result.putAll(res);
        }

        return result;
    }

    private static HashMap<String, String> matchTemplate(String message, String template, String category) {
        TreeMap<Integer, String> tm = new TreeMap<>();
        for (Map.Entry<String, String> field : keywordByPlaceholder.entrySet()) {
            final int i = template.indexOf(symbolByPlaceholder.get(field.getKey()));
            if (i != -1)
                tm.put(i, field.getKey());
        }
        for (String keyword : tm.values()) {
            template = template.replace(symbolByPlaceholder.get(keyword), keywordByPlaceholder.get(keyword));
        }

        try {
            String fields[] = DataUtils.ad(template, message);
            if (fields != null && fields.length > tm.size()) {
                HashMap<String, String> result = new HashMap<>();
                int i = 1;
                for (String fname : tm.values()) {
                    String fval = fields[i];
                    fval = fval.trim();

                    if ("{category}".equals(fname) && !TextUtils.isEmpty(category) && fval.endsWith(category)) {
                        fval = fval.substring(0, fval.length() - 1);
                    }
                    result.put(fname, fval);

                    if ("{sum}".equals(fname)) {
                        i += 8;
                        if (tm.size() == 1) {
                            try {
                                result.put(fname, String.valueOf(parseAmount(message)));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    else {
                        i++;
                    }
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Parses an amount that may use ',' or ' ' as a thousands separator.
    private static double parseAmount(String body) {
        String string = body;
        if (string.contains(",") && !string.contains(".")) {
            string = string.replace(",", ".");
        }
        string = string.trim();

        boolean hasCommaOrDot = false;
        int digits = 0;
        Character delim = null;
        final char chars[] = string.toCharArray();
        for (int i = 1; i < chars.length; i++) {
            final char ch = chars[i];
            if (!hasCommaOrDot && digits >= 3) {
                if ('.' != ch) {
                    if (delim != null) {
                        if (delim.equals(ch)) {
                            digits = 0;
                        } else {
                            throw new NumberFormatException();
                        }
                    } else if (Character.isDigit(ch)) {
                        digits = 0;
                        hasCommaOrDot = true;
                    } else if (',' == ch || ' ' == ch) {
                        delim = new Character(ch);
                        digits = 0;
                    } else {
                        throw new NumberFormatException();
                    }
                } else {
                    hasCommaOrDot = true;
                    digits = 0;
                }
            } else {
                if ('.' == ch) {
                    if (delim == null) {
                        hasCommaOrDot = true;
                    } else {
                        throw new NumberFormatException();
                    }
                } else if (delim == null && (',' == ch || ' ' == ch)) {
                    if (hasCommaOrDot) {
                        throw new NumberFormatException();
                    } else {
                        digits = -1;
                        delim = new Character(ch);
                    }
                } else if (!Character.isDigit(ch)) {
                    throw new NumberFormatException();
                }
                digits++;
            }
        }

        if (delim != null) {
            if (hasCommaOrDot || digits == 3) {
                string = string.replaceAll(delim.toString(), "");
            } else
                throw new NumberFormatException();
        }

        return Double.parseDouble(string);
    }
}
