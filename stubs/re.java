/*
 * Stand-in for LPeg's re module, a C library that LuaJ cannot load. It reads only the grammar
 * syntax that this program's patterns use and matches it as a PEG: rules name <- exp, <name>,
 * '...' and "..." literals, [...] classes with ranges, %nl %s %d, ., ( ), * + ?, /, !, { exp },
 * exp -> {} and exp -> "text".
 */
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Compile parses a grammar into a tree of Node objects, and Match runs that tree from the first
 * rule over the subject. Every node adds to or trims one shared capture list, so failed branches
 * leave no captures behind. The pattern userdata here carries only a match method, unlike LPeg
 * patterns, which also combine through operators such as + and *.
 */
public class re extends OneArgFunction {
    static final LuaValue RE = LuaString.valueOf("re");
    static final LuaValue COMPILE = LuaString.valueOf("compile");
    static final LuaValue MATCH = LuaString.valueOf("match");
    static final LuaValue INDEX = LuaString.valueOf("__index");
    static final LuaValue PATTERN_META = LuaValue.tableOf();
    /** Grammar text is read byte for byte, one char a byte. */
    static final Charset BYTES = Charset.forName("ISO-8859-1");

    static {
        LuaValue methods = LuaValue.tableOf();
        methods.set(MATCH, new Match());
        PATTERN_META.set(INDEX, methods);
    }

    /**
     * Loading the module sets the global re, since the program drops require's result, and
     * returns the module table.
     */
    public final LuaValue call(LuaValue name) {
        LuaValue module = LuaValue.tableOf();
        module.set(COMPILE, new Compile());
        env.set(RE, module);
        return module;
    }

    /** re.compile(text): the compiled grammar, whose first rule is the start. */
    static final class Compile extends OneArgFunction {
        public final LuaValue call(LuaValue text) {
            LuaString grammar = text.checkstring();
            return LuaValue.userdataOf(new Parser(new String(grammar.m_bytes, grammar.m_offset, grammar.m_length, BYTES)).grammar(), PATTERN_META);
        }
    }

    /** pattern:match(subject): the captures, else the position after the match, or nil. */
    static final class Match extends VarArgFunction {
        public final Varargs onInvoke(Varargs args) {
            Node start = (Node) args.checkuserdata(1, Node.class);
            LuaString s = args.checkstring(2);
            List<LuaValue> caps = new ArrayList<LuaValue>();
            // Matching always starts at the subject's first byte. LPeg's match also takes an
            // optional third init argument, which this stub ignores.
            int end = start.match(s, 0, caps);
            if (end < 0) {
                return NIL;
            }
            if (caps.isEmpty()) {
                return LuaValue.valueOf(end + 1);
            }
            return LuaValue.varargsOf(caps.toArray(new LuaValue[caps.size()]));
        }
    }

    /** A pattern: returns the position after its match at i, or -1; it adds its captures to caps. */
    abstract static class Node {
        abstract int match(LuaString s, int i, List<LuaValue> caps);
    }

    static void drop(List<LuaValue> caps, int mark) {
        caps.subList(mark, caps.size()).clear();
    }

    static final class Literal extends Node {
        final byte[] text;
        Literal(String text) { this.text = text.getBytes(BYTES); }
        int match(LuaString s, int i, List<LuaValue> caps) {
            if (i + text.length > s.m_length) {
                return -1;
            }
            for (int k = 0; k < text.length; k++) {
                if (s.m_bytes[s.m_offset + i + k] != text[k]) {
                    return -1;
                }
            }
            return i + text.length;
        }
    }

    /** A character class; any is the class of all bytes. */
    static final class CharSet extends Node {
        final boolean[] in = new boolean[256];
        void add(int from, int to) {
            for (int c = from; c <= to; c++) {
                in[c & 0xff] = true;
            }
        }
        int match(LuaString s, int i, List<LuaValue> caps) {
            return i < s.m_length && in[s.m_bytes[s.m_offset + i] & 0xff] ? i + 1 : -1;
        }
    }

    static final class Seq extends Node {
        final List<Node> items = new ArrayList<Node>();
        int match(LuaString s, int i, List<LuaValue> caps) {
            for (Node item : items) {
                if ((i = item.match(s, i, caps)) < 0) {
                    return -1;
                }
            }
            return i;
        }
    }

    /** Ordered choice: the first alternative that matches. */
    static final class Choice extends Node {
        final List<Node> alternatives = new ArrayList<Node>();
        int match(LuaString s, int i, List<LuaValue> caps) {
            int mark = caps.size();
            for (Node alternative : alternatives) {
                int end = alternative.match(s, i, caps);
                if (end >= 0) {
                    return end;
                }
                drop(caps, mark);
            }
            return -1;
        }
    }

    /** p* (min 0), p+ (min 1) and p? (max 1), greedy, with no backtracking into the repetition. */
    static final class Repeat extends Node {
        final Node p;
        final int min, max;
        Repeat(Node p, int min, int max) { this.p = p; this.min = min; this.max = max; }
        int match(LuaString s, int i, List<LuaValue> caps) {
            int count = 0;
            while (count < max) {
                int mark = caps.size();
                int end = p.match(s, i, caps);
                if (end < 0) {
                    drop(caps, mark);
                    break;
                }
                count++;
                // An iteration that consumes nothing ends the loop here. LPeg instead refuses to
                // compile a loop whose body can match the empty string.
                if (end == i) {
                    break;
                }
                i = end;
            }
            return count >= min ? i : -1;
        }
    }

    /** !p: succeeds where p fails, consuming nothing. */
    static final class Not extends Node {
        final Node p;
        Not(Node p) { this.p = p; }
        int match(LuaString s, int i, List<LuaValue> caps) {
            int mark = caps.size();
            int end = p.match(s, i, caps);
            drop(caps, mark);
            return end < 0 ? i : -1;
        }
    }

    /** <name>, bound to its rule once the whole grammar is read. */
    static final class Ref extends Node {
        final String name;
        Node rule;
        Ref(String name) { this.name = name; }
        int match(LuaString s, int i, List<LuaValue> caps) {
            return rule.match(s, i, caps);
        }
    }

    /** { p }: the matched text, then the captures of p. */
    static final class Capture extends Node {
        final Node p;
        Capture(Node p) { this.p = p; }
        int match(LuaString s, int i, List<LuaValue> caps) {
            int mark = caps.size();
            int end = p.match(s, i, caps);
            if (end >= 0) {
                caps.add(mark, s.substring(i, end));
            }
            return end;
        }
    }

    /** p -> {}: one table of the captures of p. */
    static final class TableCapture extends Node {
        final Node p;
        TableCapture(Node p) { this.p = p; }
        int match(LuaString s, int i, List<LuaValue> caps) {
            int mark = caps.size();
            int end = p.match(s, i, caps);
            if (end >= 0) {
                List<LuaValue> values = caps.subList(mark, caps.size());
                LuaValue table = LuaValue.listOf(values.toArray(new LuaValue[values.size()]));
                values.clear();
                caps.add(table);
            }
            return end;
        }
    }

    /** p -> "text": the text in place of the captures of p. */
    static final class StringCapture extends Node {
        final Node p;
        final LuaValue text;
        StringCapture(Node p, String text) { this.p = p; this.text = LuaString.valueOf(text.getBytes(BYTES)); }
        int match(LuaString s, int i, List<LuaValue> caps) {
            int mark = caps.size();
            int end = p.match(s, i, caps);
            if (end >= 0) {
                drop(caps, mark);
                caps.add(text);
            }
            return end;
        }
    }

    /** Reads grammar text into nodes. */
    static final class Parser {
        final String text;
        int pos;
        final Map<String, Node> rules = new HashMap<String, Node>();
        final List<Ref> refs = new ArrayList<Ref>();

        Parser(String text) { this.text = text; }

        Node grammar() {
            Node start = null;
            skip();
            do {
                String name = name();
                skip();
                expect("<-");
                Node rule = exp();
                rules.put(name, rule);
                if (start == null) {
                    start = rule;
                }
            } while (pos < text.length());
            for (Ref ref : refs) {
                if ((ref.rule = rules.get(ref.name)) == null) {
                    throw new LuaError("rule '" + ref.name + "' undefined in given grammar");
                }
            }
            return start;
        }

        Node exp() {
            Choice choice = new Choice();
            choice.alternatives.add(seq());
            while (peek('/')) {
                pos++;
                skip();
                choice.alternatives.add(seq());
            }
            return choice.alternatives.size() == 1 ? choice.alternatives.get(0) : choice;
        }

        Node seq() {
            Seq seq = new Seq();
            while (pos < text.length() && "/)}".indexOf(text.charAt(pos)) < 0 && !ruleAhead()) {
                seq.items.add(prefix());
            }
            return seq.items.size() == 1 ? seq.items.get(0) : seq;
        }

        Node prefix() {
            if (peek('!')) {
                pos++;
                skip();
                return new Not(prefix());
            }
            Node p = primary();
            skip();
            while (true) {
                if (peek('*') || peek('+') || peek('?')) {
                    char c = text.charAt(pos++);
                    p = c == '*' ? new Repeat(p, 0, Integer.MAX_VALUE) : c == '+' ? new Repeat(p, 1, Integer.MAX_VALUE) : new Repeat(p, 0, 1);
                } else if (text.startsWith("->", pos)) {
                    pos += 2;
                    skip();
                    if (peek('{')) {
                        pos++;
                        skip();
                        expect("}");
                        p = new TableCapture(p);
                        continue;
                    }
                    p = new StringCapture(p, literal());
                } else {
                    return p;
                }
                skip();
            }
        }

        Node primary() {
            if (pos >= text.length()) {
                throw error();
            }
            char c = text.charAt(pos);
            if (c == '(' || c == '{') {
                pos++;
                skip();
                Node p = exp();
                expect(c == '(' ? ")" : "}");
                return c == '(' ? p : new Capture(p);
            }
            if (c == '\'' || c == '"') {
                return new Literal(literal());
            }
            if (c == '<') {
                pos++;
                Ref ref = new Ref(name());
                refs.add(ref);
                expect(">");
                return ref;
            }
            CharSet set = new CharSet();
            if (c == '.') {
                pos++;
                set.add(0, 255);
            } else if (c == '%') {
                pos++;
                String name = name();
                if (name.equals("nl")) {
                    set.add('\n', '\n');
                } else if (name.equals("s")) {
                    set.add(' ', ' ');
                    set.add('\t', '\r');
                } else if (name.equals("d")) {
                    set.add('0', '9');
                } else {
                    throw new LuaError("name '" + name + "' undefined");
                }
            } else if (c == '[') {
                pos++;
                // A leading ^ is read as a plain byte, and a ] placed first ends the class at
                // once. In re, [^...] complements the class and a first ] is a member of it.
                while (!peek(']')) {
                    char from = text.charAt(pos);
                    if (pos + 2 < text.length() && text.charAt(pos + 1) == '-' && text.charAt(pos + 2) != ']') {
                        set.add(from, text.charAt(pos + 2));
                        pos += 3;
                    } else {
                        set.add(from, from);
                        pos++;
                    }
                }
                pos++;
            } else {
                throw error();
            }
            return set;
        }

        String literal() {
            if (!peek('\'') && !peek('"')) {
                throw error();
            }
            char quote = text.charAt(pos);
            int end = text.indexOf(quote, pos + 1);
            if (end < 0) {
                throw error();
            }
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return value;
        }

        String name() {
            int start = pos;
            while (pos < text.length() && isNameChar(text.charAt(pos))) {
                pos++;
            }
            if (pos == start) {
                throw error();
            }
            return text.substring(start, pos);
        }

        /** A rule name followed by <- ends the expression before it. */
        boolean ruleAhead() {
            int end = pos;
            while (end < text.length() && isNameChar(text.charAt(end))) {
                end++;
            }
            if (end == pos) {
                return false;
            }
            while (end < text.length() && Character.isWhitespace(text.charAt(end))) {
                end++;
            }
            return text.startsWith("<-", end);
        }

        static boolean isNameChar(char c) {
            return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
        }

        boolean peek(char c) {
            return pos < text.length() && text.charAt(pos) == c;
        }

        void expect(String token) {
            if (!text.startsWith(token, pos)) {
                throw error();
            }
            pos += token.length();
            skip();
        }

        /**
         * Only whitespace is skipped here, whereas re also skips -- comments up to the end of the
         * line.
         */
        void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        LuaError error() {
            return new LuaError("pattern error near '" + text.substring(Math.min(pos, text.length())) + "'");
        }
    }
}
