/*
 * Prints an optional error line and then the usage text through io.write, and ends the process
 * with os.exit(1).
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class Usage extends OneArgFunction {
    static final LuaValue IO = LuaString.valueOf("io");
    static final LuaValue WRITE = LuaString.valueOf("write");
    static final LuaValue STRING = LuaString.valueOf("string");
    static final LuaValue FORMAT = LuaString.valueOf("format");
    static final LuaValue ERROR_FORMAT = LuaString.valueOf("%s: %s\n");
    static final LuaValue ARG = LuaString.valueOf("arg");
    static final LuaValue ZERO = LuaValue.valueOf(0);
    static final LuaValue USAGE = LuaString.valueOf("USAGE");
    static final LuaValue OPTIONS = LuaString.valueOf("options");
    static final LuaValue OUTPUT = LuaString.valueOf("OUTPUT");
    static final LuaValue OS = LuaString.valueOf("os");
    static final LuaValue EXIT = LuaString.valueOf("exit");
    static final LuaValue ONE = LuaValue.valueOf(1);
    public final LuaValue call(LuaValue msg) {
        // Called with no argument, msg is nil and only the usage text is printed. Otherwise the
        // line "<arg[0]>: <msg>" comes first.
        if(!msg.eq_b(NIL)) {
            env.get(IO).get(WRITE).invoke(env.get(STRING).get(FORMAT).invoke(ERROR_FORMAT,env.get(ARG).get(ZERO),msg).subargs(1));
        }
        // The global USAGE string is the format template. It is filled with the program name
        // arg[0] and the current options.OUTPUT, so any -o already parsed appears here.
        env.get(IO).get(WRITE).invoke(env.get(STRING).get(FORMAT).invoke(env.get(USAGE), env.get(ARG).get(ZERO),env.get(OPTIONS).get(OUTPUT)).subargs(1));
        // Status 1 is used whether or not a message was given.
        env.get(OS).get(EXIT).call (ONE);
        return NONE;
    }
}
