// Stand-in for the host platform's navigator object filter: include and exclude name masks.
package org.jkiss.dbeaver.model.struct;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.utils.CommonUtils;

public class DBSObjectFilter {

    private String name;
    private String description;
    private boolean enabled = true;
    private boolean userFilter;
    private List<String> include = new ArrayList<>();
    private List<String> exclude = new ArrayList<>();

    public DBSObjectFilter() {
    }

    public DBSObjectFilter(@NotNull DBSObjectFilter source) {
        this.name = source.name;
        this.description = source.description;
        this.enabled = source.enabled;
        this.userFilter = source.userFilter;
        this.include = new ArrayList<>(source.include);
        this.exclude = new ArrayList<>(source.exclude);
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isUserFilter() {
        return userFilter;
    }

    public void setUserFilter(boolean userFilter) {
        this.userFilter = userFilter;
    }

    @NotNull
    public List<String> getInclude() {
        return include;
    }

    public void setInclude(@Nullable List<String> include) {
        this.include = include == null ? new ArrayList<>() : new ArrayList<>(include);
    }

    @NotNull
    public List<String> getExclude() {
        return exclude;
    }

    public void setExclude(@Nullable List<String> exclude) {
        this.exclude = exclude == null ? new ArrayList<>() : new ArrayList<>(exclude);
    }

    public boolean isEmpty() {
        return include.isEmpty() && exclude.isEmpty();
    }

    public boolean isNotApplicable() {
        return !enabled || isEmpty();
    }

    public boolean matches(@NotNull String objectName) {
        if (isNotApplicable()) {
            return true;
        }
        if (!include.isEmpty() && include.stream().noneMatch(mask -> matchesMask(mask, objectName))) {
            return false;
        }
        return exclude.stream().noneMatch(mask -> matchesMask(mask, objectName));
    }

    // Masks use % or * for any characters and _ or ? for one character; case is ignored.
    private static boolean matchesMask(String mask, String objectName) {
        if (CommonUtils.isEmptyTrimmed(mask)) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : mask.trim().toCharArray()) {
            switch (c) {
                case '%', '*' -> regex.append(".*");
                case '_', '?' -> regex.append('.');
                default -> regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(objectName).matches();
    }
}
