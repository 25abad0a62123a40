/*
 * Keeps a per-ast table of label names and the indexes where they were defined. Duplicates are
 * flagged through the shared options table and the global print_error.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class DefineLabel extends ThreeArgFunction {
    static final LuaValue LABEL = LuaString.valueOf("label");
    static final LuaValue OPTIONS = LuaString.valueOf("options");
    static final LuaValue GENOUT = LuaString.valueOf("GENOUT");
    static final LuaValue PRINT_ERROR = LuaString.valueOf("print_error");
    static final LuaValue LABEL_PREFIX = LuaString.valueOf("label ");
    static final LuaValue DEFINED_AT = LuaString.valueOf(" already defined at ");
    static final LuaValue ID = LuaString.valueOf("id");
    /**
     * Records name -> index in ast.label. A second definition keeps the first entry, sets
     * options.GENOUT to false and reports the clash together with ast.id.
     */
    public final LuaValue call(LuaValue name, LuaValue ast, LuaValue index) {
        // The table is created lazily, on the first label seen for this ast.
        if(! ast.get(LABEL).toboolean() ) {
            ast.set(LABEL,LuaValue.tableOf());
        }
        // Any truthy stored index counts as a prior definition, so a clash is caught before the
        // old index could be overwritten.
        if(ast.get(LABEL).get(name).toboolean()) {
            env.get(OPTIONS).set(GENOUT,FALSE);
            // The message reads "label <name> already defined at <ast.id>", built by nesting the
            // concatenations from the right.
            env.get(PRINT_ERROR).call(LABEL_PREFIX.concat( name.concat(DEFINED_AT.concat(ast.get(ID).buffer()) ) ).value());
        } else {
            ast.get(LABEL).set(name,index);
        }
        return NONE;
    }
}
