/*
 * Writes a whole program: the header, then the source name "@", then program.main as the top-level
 * function block, which goes on to write the functions it nests.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteMainFunction extends TwoArgFunction {
    final static LuaValue write_header          = LuaString.valueOf("write_header");
    final static LuaValue write_source_name     = LuaString.valueOf("write_source_name");
    final static LuaValue AT                    = LuaString.valueOf("@");
    final static LuaValue writeFunctionBlock    = LuaString.valueOf("write_function_block");
    final static LuaValue MAIN                  = LuaString.valueOf("main");

    @Override
    public final LuaValue call(LuaValue file, LuaValue program) {
        // The calls run in output order, so the header bytes come before the source name and the
        // block in the file.
        env.get(write_header).call(file);
        env.get(write_source_name).call(file, AT);

        // program goes on as the table in which each block looks up the functions it nests.
        env.get(writeFunctionBlock).call(file, program.get(MAIN), program);

        return NONE;
    }
}
