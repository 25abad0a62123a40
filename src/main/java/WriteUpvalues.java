/*
 * Writes a function's upvalue names: the count from number_of_upvalues through write_int, then
 * upvalue[1] up to upvalue[count] through write_str, in index order.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteUpvalues extends TwoArgFunction {
    final static LuaValue NUMBER_OF_UPVALUES= LuaString.valueOf("number_of_upvalues");
    final static LuaValue ZERO              = LuaValue.valueOf(0);
    final static LuaValue writeInt          = LuaString.valueOf("write_int");
    final static LuaValue ONE               = LuaValue.valueOf(1);
    final static LuaValue writeStr          = LuaString.valueOf("write_str");
    final static LuaValue UPVALUE           = LuaString.valueOf("upvalue");

    @Override
    public final LuaValue call(LuaValue file, LuaValue function) {
        LuaValue number = NUMBER_OF_UPVALUES;
        final LuaValue numberVal = function.get(number);
        // An absent count becomes 0 on the function table itself, so a zero is written and no
        // names follow.
        if (!numberVal.toboolean()) {
            function.set(number, ZERO);
        }

        final LuaValue writeIntLua = env.get(writeInt);
        writeIntLua.call(file, function.get(number));

        LuaValue i = ONE;
        LuaValue limit = function.get(NUMBER_OF_UPVALUES);
        LuaValue step = ONE;

        // i begins at 0 and is raised before each bound test, mirroring a Lua numeric for from 1.
        // A limit of 0 writes nothing.
        i = i.sub(ONE);

        while ((i = i.add(step)).testfor_b(limit, step)) {
            env.get(writeStr).call(file, function.get(UPVALUE).get(i));
        }

        return NONE;
    }
}
