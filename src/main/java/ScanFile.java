/*
 * Reads a source file with the environment's io.lines and groups its lines by function into a
 * table keyed by function name. A line containing "main function:" opens the main entry once, and
 * a line such as "function name:" opens an entry under that name. Each entry holds a line table
 * and a count noi. Later lines that are not blank and not comments are appended to the current
 * entry in file order. Lines before any header are dropped.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;

public class ScanFile extends OneArgFunction {
    final static LuaValue IO              = LuaString.valueOf("io");
    final static LuaValue LINES           = LuaString.valueOf("lines");
    final static LuaValue MATCH           = LuaString.valueOf("match");
    final static LuaValue BLANK_LINE_REG  = LuaString.valueOf("^[%s\r]*$");
    final static LuaValue STRING          = LuaString.valueOf("string");
    final static LuaValue FIND            = LuaString.valueOf("find");
    final static LuaValue MAIN_FUNCTION   = LuaString.valueOf("main function:");
    final static LuaValue MAIN            = LuaString.valueOf("main");
    final static LuaValue LINE            = LuaString.valueOf("line");
    final static LuaValue NOI             = LuaString.valueOf("noi");
    final static LuaValue ZERO            = LuaValue.valueOf(0);
    final static LuaValue FUNC_NAME       = LuaString.valueOf("^%s*function [a-zA-Z_][a-zA-Z0-9_]*:");
    final static LuaValue GSUB            = LuaString.valueOf("gsub");
    final static LuaValue FUNCTION        = LuaString.valueOf("^%s*function");
    final static LuaValue EMPTY           = LuaString.valueOf("");
    final static LuaValue COLON           = LuaString.valueOf(":");
    final static LuaValue WHITESPACE_REG  = LuaString.valueOf("%s+");
    final static LuaValue COMMENT_REG     = LuaString.valueOf("^%s*;");
    final static LuaValue ONE             = LuaValue.valueOf(1);

    @Override
    public final LuaValue call(LuaValue filepath) {
        LuaValue table = LuaValue.tableOf(0, 0);
        LuaValue functionName = NIL;
        // Only the first "main function:" line opens main. Later such lines fall through to the
        // checks below and end up as body lines of the current function.
        LuaValue mainFunction = TRUE;

        // generic for: iterator function, state and control value
        Varargs init = env.get(IO).get(LINES).invoke(filepath);
        LuaValue iterator = init.arg1();
        LuaValue state = init.arg(2);
        LuaValue control = init.arg(3);

        for (Varargs tuple; true; ) {
            // Follows Lua's generic for: the iterator is called with state and the last control
            // value, and a nil first result ends the loop.
            if ((tuple = iterator.invoke(state, control)).arg1().isnil()) {
                break;
            }
            LuaValue currentLine = control = tuple.arg1();

            // Lines made only of whitespace or carriage returns are skipped, so files with CRLF
            // line endings produce no empty body lines.
            LuaValue matchResult =  currentLine.get(MATCH).call(currentLine, BLANK_LINE_REG);
            if (matchResult.toboolean()) continue;

            // "main function:" has no pattern magic characters, so string.find matches it anywhere
            // in the line, not only at its start.
            LuaValue stringFind = env.get(STRING).get(FIND).call(currentLine, MAIN_FUNCTION);
            if (stringFind.toboolean() && mainFunction.toboolean()) {
                functionName = MAIN;

                // Replacing the entry throws away any lines already stored under main, so the
                // count restarts at 0.
                table.set(functionName, LuaValue.tableOf(0, 0));
                table.get(functionName).set(LINE, LuaValue.tableOf(0, 0));
                table.get(functionName).set(NOI, ZERO);

                mainFunction = FALSE;
                continue;
            }

            stringFind = env.get(STRING).get(FIND).call(currentLine, FUNC_NAME);
            // A header needs optional leading whitespace, then function, one space, and an
            // identifier directly followed by a colon. A repeated name replaces the earlier entry
            // and its lines.
            if (stringFind.toboolean()) {
                // The name is the line with its leading "function", ":" and all whitespace
                // removed: "function foo:" gives "foo".
                LuaValue name = env.get(STRING).get(GSUB).call(currentLine, FUNCTION, EMPTY);
                name = env.get(STRING).get(GSUB).call(name, COLON, EMPTY);
                name = env.get(STRING).get(GSUB).call(name, WHITESPACE_REG, EMPTY);

                functionName = name;
                table.set(functionName, LuaValue.tableOf(0, 0));
                table.get(functionName).set(LINE, LuaValue.tableOf(0, 0));
                table.get(functionName).set(NOI, ZERO);

                continue;
            }

            // A line whose first non-space character is ; counts as a comment and is not stored.
            matchResult = currentLine.get(MATCH).call(currentLine, COMMENT_REG);
            if (matchResult.toboolean()) continue;

            // functionName is nil until a header is seen, so body lines that come before it are
            // discarded.
            if (functionName.toboolean()) {
                // noi is raised first and then used as the key, so body lines land at 1, 2, 3 in
                // order. For example, the third body line goes to line[3] once noi is 3.
                table.get(functionName).set(NOI, table.get(functionName).get(NOI).add(ONE));
                table.get(functionName).get(LINE).set(table.get(functionName).get(NOI), currentLine);
            }
        }

        return table;
    }
}
