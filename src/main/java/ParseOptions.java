/*
 * Reads the global arg table from left to right. The flags -h, -b and -o act on the shared options
 * and config tables. The first argument that does not start with "-" becomes options.INPUT and
 * ends parsing. Help requests and errors go to the global usage function.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ZeroArgFunction;

public class ParseOptions extends ZeroArgFunction {
    static final LuaValue ONE = LuaValue.valueOf(1);
    static final LuaValue ARG = LuaString.valueOf("arg");
    static final LuaValue STRING = LuaString.valueOf("string");
    static final LuaValue FIND = LuaString.valueOf("find");
    static final LuaValue OPTION_PATTERN = LuaString.valueOf("^-");
    static final LuaValue OPTIONS = LuaString.valueOf("options");
    static final LuaValue INPUT = LuaString.valueOf("INPUT");
    static final LuaValue HELP_FLAG = LuaString.valueOf("-h");
    static final LuaValue USAGE = LuaString.valueOf("usage");
    static final LuaValue BIG_ENDIAN_FLAG = LuaString.valueOf("-b");
    static final LuaValue CONFIG = LuaString.valueOf("config");
    static final LuaValue ENDIANNESS = LuaString.valueOf("ENDIANNESS");
    static final LuaValue ZERO = LuaValue.valueOf(0);
    static final LuaValue OUTPUT_FLAG = LuaString.valueOf("-o");
    static final LuaValue MISSING_OUTPUT_MSG = LuaString.valueOf("'-o' needs argument");
    static final LuaValue OUTPUT = LuaString.valueOf("OUTPUT");
    static final LuaValue FORMAT = LuaString.valueOf("format");
    static final LuaValue UNKNOWN_OPTION_FORMAT = LuaString.valueOf("'%s' unkown option");

    public final LuaValue call( ) {
        LuaValue i;
        // #arg is read again on every pass. i is a Lua number, so the -o branch can advance it
        // inside the body.
        for(i = ONE ; i.lteq_b(env.get(ARG).len()) ; i= i.add(ONE) ) {
            // string.find with "^-" returns nil exactly when the argument does not begin with a
            // dash.
            if(env.get(STRING).get(FIND).call(env.get(ARG).get(i),OPTION_PATTERN).eq_b(NIL)) {
                // the first non-option argument is the input; parsing stops there
                env.get(OPTIONS).set(INPUT,env.get(ARG).get(i));
                break;
            } else if(env.get(ARG).get(i).eq_b(HELP_FLAG)) {
                env.get(USAGE).call();
            } else if(env.get(ARG).get(i).eq_b(BIG_ENDIAN_FLAG)) {
                env.get(CONFIG).set(ENDIANNESS,ZERO);
            } else if(env.get(ARG).get(i).eq_b(OUTPUT_FLAG)) {
                // -o consumes the next argument, and the loop's own step then moves past it.
                // Example: "-o out prog" sets OUTPUT=out at i=2, then INPUT=prog at i=3.
                i = i.add(ONE);
                if(!env.get(ARG).get(i).eq_b(NIL)) {
                    env.get(OPTIONS).set(OUTPUT,env.get(ARG).get(i));
                } else {
                    env.get(USAGE).call(MISSING_OUTPUT_MSG);
                }
            } else {
                // Every other dashed argument ends up here, a lone "-" included. subargs(1) passes
                // on all results of string.format as the message.
                env.get(USAGE).invoke(env.get(STRING).get(FORMAT).invoke(UNKNOWN_OPTION_FORMAT, env.get(ARG).get(i)).subargs(1));
            }

        }
        return NONE;
    }
}
