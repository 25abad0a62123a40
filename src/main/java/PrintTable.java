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
        LuaValue next = entry.arg1();
        LuaValue state = entry.arg(2);
        LuaValue key = entry.arg(3);
        // key must carry the last key forward so each next call continues from it. The loop ends
        // at a nil key.
        while(!(entry = next.invoke(state,key)).arg1().isnil()) {
            // A non-numeric key raises a comparison error here.
            if(LIMIT.lt_b(key = entry.arg1())) {
                env.get(PRINT_TABLE).call(table.get(key));
            }
        }
        return NONE;
    }
}
