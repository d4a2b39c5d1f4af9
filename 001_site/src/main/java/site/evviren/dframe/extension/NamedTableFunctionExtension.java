/*
 * Adds a saveOrUpdate method to magic-api's NamedTable for scripts. Both overloads call
 * NamedTable.save and return either the primary key already present or what save returns.
 */
package site.evviren.dframe.extension;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.modules.db.table.NamedTable;
import org.ssssssss.script.annotation.Comment;
import org.ssssssss.script.functions.ExtensionMethod;
import org.ssssssss.script.runtime.RuntimeContext;

/**
 * magic-api 为表增加扩展函数
 * <p>
 * 保存数据（没有即插入，有则更新）
 */
@Component
public class NamedTableFunctionExtension implements ExtensionMethod {

    public Class<?> support() {
        return NamedTable.class;
    }

    @Comment("保存到表中，当主键有值时则修改，否则插入")
    public static Object saveOrUpdate(
            NamedTable namedTable,
            RuntimeContext runtimeContext,
            @Comment("各项列和值") Map<String, Object> data) {
        namedTable.setAttribute("setCommonField", true);
        // 主键有值时返回该主键，插入时返回生成的主键
        Object id = (data != null ? data : namedTable.getColumns()).get(namedTable.getPrimary());
        Object saved = namedTable.save(runtimeContext, data, true);
        // An empty string counts as no key, so the result of save is returned in that case.
        return id == null || "".equals(id) ? saved : id;
    }

    @Comment("保存到表中，当主键有值时则修改，否则插入")
    public static Object saveOrUpdate(NamedTable namedTable, RuntimeContext runtimeContext) {
        // Passing null makes the main overload take the key from the table's own columns.
        return saveOrUpdate(namedTable, runtimeContext, null);
    }

}
