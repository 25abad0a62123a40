/*
 * Reports whether a path can be opened for reading by calling the environment's io.open with mode
 * "r", closing any handle it gets back and answering true or false.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class FileExists extends OneArgFunction {
    final static LuaValue IO        = LuaString.valueOf("io");
    final static LuaValue OPEN      = LuaString.valueOf("open");
    final static LuaValue READ_MODE = LuaString.valueOf("r");
    final static LuaValue CLOSE     = LuaString.valueOf("close");

    @Override
    public final LuaValue call(LuaValue file) {
        LuaValue f = env.get(IO).get(OPEN).call(file, READ_MODE);
        // io.open yields nil when the open fails, so any truthy result is a handle that must be
        // closed.
        if (f.toboolean()) {
            f.get(CLOSE).call(f);
            return TRUE;
        }

        return FALSE;
    }
}
