import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;

public class PrintTable extends OneArgFunction {
    static final LuaValue PAIRS = LuaString.valueOf("pairs");
    static final LuaValue LIMIT = LuaValue.valueOf(2);
    static final LuaValue PRINT_TABLE = LuaString.valueOf("print_table");

    /**
     * Walks the table with the pairs protocol and calls print_table on each value whose key is
     * above 2.
     */
    public final LuaValue call(LuaValue table) {
        Varargs entry = env.get(PAIRS).invoke(table);
        LuaValue l = entry.arg1();
        LuaValue s = entry.arg(2);
        LuaValue var = entry.arg(3);
        // var must carry the last key forward so each next call continues from it. The loop ends
        // at a nil key.
        while(!(entry = l.invoke(s,var)).arg1().isnil()) {
            // A non-numeric key raises a comparison error here.
            if(LIMIT.lt_b(var = entry.arg1())) {
                env.get(PRINT_TABLE).call(table.get(var));
            }
        }
        return NONE;
    }
}
