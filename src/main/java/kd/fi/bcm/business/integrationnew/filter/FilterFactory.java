package kd.fi.bcm.business.integrationnew.filter;

import java.util.List;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * The filters of the source item scopes (MapScopeEnum): equals the member; in the range from the first to the
 * second member (text order); one of the members; like the member, where "*" and "%" stand for any text.
 */
public class FilterFactory {

    public static ISourceFilter getFilter(MappedSourceItem item, IIntegrateContext ctx) {
        MapScopeEnum scope = MapScopeEnum.getEnumByindex(item.getScope());
        if (scope == MapScopeEnum.RANGE) {
            return (src, value, c) -> {
                List<String> numbers = src.getNumbers();
                String to = numbers.size() > 1 ? numbers.get(1) : numbers.get(0);
                return value != null && value.compareTo(numbers.get(0)) >= 0 && value.compareTo(to) <= 0;
            };
        }
        if (scope == MapScopeEnum.INCLUDE) {
            return (src, value, c) -> src.getNumbers().contains(value);
        }
        if (scope == MapScopeEnum.LIKE) {
            return (src, value, c) -> value != null && value.matches(toRegex(src.getNumber()));
        }
        return (src, value, c) -> src.getNumber() != null && src.getNumber().equals(value);
    }

    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '*' || ch == '%') {
                regex.append(".*");
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
        }
        return regex.toString();
    }
}
