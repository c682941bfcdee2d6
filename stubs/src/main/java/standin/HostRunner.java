// The start of the stand-in host: runs a script, one command a line, and prints after each command
// what the view recorded and which values changed. Commands:
//   load FILE | login USER ORG [LANG] | open FORM [PK] [JSON] | set FIELD VALUE [ROW] | addrow ENTRY
//   delrow ENTRY ROW | row ENTRY ROW | f7 FIELD [ROW] | click KEY | op KEY | confirm ID yes|no
//   closed ACTIONID JSON | show [FIELD...] | split ENTRY ROW N | custom KEY EVENT [ARGS] | import JSON
//   warn CLASS [CONDITIONJSON] (an early-warning data source's rows and message fields)
//   push RULE PK... [VARIABLESJSON] (the target bills of a push of the source bills by the rule)
//   tab TAB PAGE | search SEARCH TEXT | node TREE PARENTID NODEID | page FORM (goes on in the page of
//   the form opened last, e.g. a child page)
//   condition GRID JSON (a person enters a filter grid's condition: {"filterRow": [...]})
//   select ENTRY ROW... (selects rows of an entry grid) | fill ENTRY FIELD ROW (batch-fills a column from the row)
//   poll BAR (a progress bar polls) | close (a person closes the form) | task run|click (the page's last
//   background task runs in the schedule service, or a person clicks it)
// and on a list: list FORM [JSON] | export | filter FIELD VALUE... | select ROW...|all | filterf7 FIELD
//   | link FIELD ROW (clicks a row's hyperlink)
// FILE is read relative to the script; VALUE null clears a field; # starts a comment line.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.lang.Lang;

public class HostRunner {
    private final Host host = new Host();
    private final Path base;
    private View view;
    private int logSeen;
    private int changesSeen;
    private final Set<View> pagesSeen = new HashSet<>();

    HostRunner(Path base) {
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.out.println("usage: HostRunner SCRIPT");
            return;
        }
        Path script = Paths.get(args[0]);
        HostRunner runner = new HostRunner(script.toAbsolutePath().getParent());
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                runner.run(line.trim());
            } catch (RuntimeException | IOException e) {
                System.out.println("  exception: " + e);
            }
            runner.report();
        }
    }

    @SuppressWarnings("unchecked")
    void run(String line) throws IOException {
        String[] w = line.split("\\s+");
        String rest = w.length > 2 ? line.substring(line.indexOf(w[1]) + w[1].length()).trim() : "";
        if (view != null) {
            view.newRequest();
        }
        switch (w[0]) {
            case "load":
                Store.get().load(base.resolve(w[1]).toString());
                break;
            case "login":
                RequestContext.get().signIn(Long.parseLong(w[1]), Long.parseLong(w[2]));
                RequestContext.get().setLang(Lang.valueOf(w.length > 3 ? w[3] : "zh_CN"));
                break;
            case "open":
                boolean hasPk = w.length > 2 && !w[2].startsWith("{");
                String json = hasPk ? (w.length > 3 ? rest.substring(rest.indexOf(w[3])) : null) : (w.length > 2 ? rest : null);
                show(host.open(w[1], hasPk ? Long.valueOf(w[2]) : null, json == null ? null : JSON.parseObject(json, Map.class)));
                break;
            case "list":
                show(host.list(w[1], null, w.length > 2 ? JSON.parseObject(rest, Map.class) : null));
                printPage();
                break;
            case "filter":
                host.filter(view, w[1], "null".equals(w[2]) ? new ArrayList<String>() : Arrays.asList(w).subList(2, w.length));
                printPage();
                break;
            case "select":
                if (!w[1].matches("\\d+|all")) {
                    int[] rows = Arrays.stream(w, 2, w.length).mapToInt(Integer::parseInt).toArray();
                    ((AbstractGrid) view.getControl(w[1])).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
                    break;
                }
                host.select(view, "all".equals(w[1]) ? null : Arrays.stream(w, 1, w.length).mapToInt(Integer::parseInt).toArray());
                if ("all".equals(w[1])) {
                    printPage();
                }
                break;
            case "filterf7":
                printF7(host.filterF7(view, w[1]));
                break;
            case "set":
                Object value = "null".equals(w[2]) ? null : w[2];
                if (w.length > 3) {
                    view.getModel().setValue(w[1], value, Integer.parseInt(w[3]));
                } else {
                    view.getModel().setValue(w[1], value);
                }
                break;
            case "addrow":
                view.getModel().createNewEntryRow(w[1]);
                break;
            case "delrow":
                view.getModel().deleteEntryRow(w[1], Integer.parseInt(w[2]));
                break;
            case "row":
                host.clickRow(view, w[1], Integer.parseInt(w[2]));
                break;
            case "custom":
                host.customEvent(view, w[1], w[2], w.length > 3 ? w[3] : null);
                break;
            case "import":
                host.importData(view, JSON.parseObject(line.substring(line.indexOf(w[1])), Map.class));
                break;
            case "export":
                for (DynamicObject row : host.export(view)) {
                    printValues(new String[] {"export"}, row, "");
                }
                break;
            case "warn":
                String condition = w.length > 2 ? line.substring(line.indexOf(w[2])) : null;
                for (DynamicObject row : host.earlyWarn(w[1], condition)) {
                    printValues(new String[] {"warn"}, row, "");
                    System.out.println("  --");
                }
                IEarlyWarnDataSource source = host.dataSource(w[1]);
                System.out.println("  message fields: " + fields(source.getSingleMessageFieldTree(w[1])));
                System.out.println("  merged message fields: " + fields(source.getMergeMessageFieldTree(w[1])));
                break;
            case "push":
                int brace = line.indexOf('{');
                String[] head = (brace < 0 ? line : line.substring(0, brace)).trim().split("\\s+");
                List<Object> pks = new ArrayList<>();
                for (int i = 2; i < head.length; i++) {
                    pks.add(Long.valueOf(head[i]));
                }
                List<DynamicObject> targets = host.push(w[1], pks, brace < 0 ? new HashMap<String, String>() : JSON.parseObject(line.substring(brace), Map.class));
                for (int i = 0; i < targets.size(); i++) {
                    System.out.println("  target " + i + ":");
                    printValues(new String[] {"push"}, targets.get(i), "");
                }
                break;
            case "tab":
                ((Tab) view.getControl(w[1])).select(w[2]);
                break;
            case "search":
                ((Search) view.getControl(w[1])).enter(rest);
                break;
            case "node":
                ((TreeView) view.getControl(w[1])).clickNode(w[2], w[3]);
                break;
            case "poll":
                ((ProgressBar) view.getControl(w[1])).poll();
                break;
            case "close":
                view.close();
                break;
            case "task":
                if ("run".equals(w[1])) {
                    host.runTask(view);
                } else {
                    host.clickTask(view);
                }
                break;
            case "fill":
                host.batchFill(view, w[1], w[2], Integer.parseInt(w[3]));
                break;
            case "page":
                view = host.lastPage(w[1]);
                // a page shows what it logged while it opened when it is first turned to
                boolean first = pagesSeen.add(view);
                logSeen = first ? 0 : view.log.size();
                changesSeen = first || view.model == null ? 0 : view.model.changes.size();
                break;
            case "link":
                host.hyperLink(view, w[1], Integer.parseInt(w[2]));
                break;
            case "condition":
                ((FilterGrid) view.getControl(w[1])).SetValue(JSON.parseObject(rest, FilterCondition.class));
                break;
            case "split":
                host.splitRow(view, w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                break;
            case "f7":
                printF7(host.f7(view, w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0));
                break;
            case "click":
                host.click(view, w[1]);
                break;
            case "op":
                host.operate(view, w[1]);
                printPage();
                break;
            case "confirm":
                host.confirm(view, w[1], "yes".equals(w[2]));
                break;
            case "closed":
                host.closed(view, w[1], w.length > 2 ? withDates(JSON.parse(rest, Feature.OrderedField)) : null);
                break;
            case "show":
                printValues(w);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /** A child form returns dates as dates: a text yyyy-MM-dd among the values of returned data is read as one. */
    @SuppressWarnings("unchecked")
    private static Object withDates(Object data) {
        if (data instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
                if (e.getValue() instanceof String && ((String) e.getValue()).matches("\\d{4}-\\d{2}-\\d{2}")) {
                    e.setValue(java.sql.Date.valueOf((String) e.getValue()));
                }
            }
        }
        return data;
    }

    private static List<String> fields(TreeNode node) {
        List<String> ids = new ArrayList<>();
        for (TreeNode child : node.getChildren()) {
            ids.add(child.getChildren().isEmpty() ? child.getId() : child.getId() + fields(child));
        }
        return ids;
    }

    private void show(View opened) {
        if (opened == null) {
            System.out.println("  not opened: " + host.lastCancelMessage);
            return;
        }
        view = opened;
        pagesSeen.add(opened);
        logSeen = 0;
        changesSeen = 0;
    }

    private static void printF7(Host.F7 f7) {
        System.out.println("  cancel: " + f7.cancel);
        System.out.println("  filters: " + f7.filters);
        printRows(f7.rows);
    }

    private void printPage() {
        if (view == null || view.pageData == null) {
            return;
        }
        System.out.println("  filters: " + view.listFilters);
        System.out.println("  rows: " + view.pageData.size());
        for (int i = 0; i < view.pageData.size(); i++) {
            StringBuilder sb = new StringBuilder("    " + i + ":");
            for (IDataEntityProperty p : view.pageData.get(i).getDataEntityType().getProperties()) {
                sb.append(" ").append(p.getName()).append("=").append(Host.show(view.pageData.get(i).get(p.getName())));
            }
            System.out.println(sb);
        }
    }

    private static void printRows(List<DynamicObject> rows) {
        System.out.println("  rows: " + rows.size());
        for (DynamicObject row : rows) {
            System.out.println("    " + row + (row.containsProperty("name") ? " " + row.get("name") : ""));
        }
    }

    private void printValues(String[] w) {
        printValues(w, view.getModel().getDataEntity(), "");
    }

    /** The wanted values of a data entity; entry rows are shown as field[row] (sub-entry rows field[row][subrow]). */
    private static void printValues(String[] w, DynamicObject data, String rowIndex) {
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                List<DynamicObject> rows = data.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    printValues(w, rows.get(i), rowIndex + "[" + i + "]");
                }
            } else if (wanted(w, p.getName())) {
                System.out.println("  " + p.getName() + rowIndex + " = " + Host.show(data.get(p.getName())));
            }
        }
    }

    private static boolean wanted(String[] w, String field) {
        if (w.length == 1) {
            return !"seq".equals(field);
        }
        for (int i = 1; i < w.length; i++) {
            if (w[i].equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    private void report() {
        if (view == null) {
            return;
        }
        for (; logSeen < view.log.size(); logSeen++) {
            System.out.println("  view: " + view.log.get(logSeen));
        }
        List<String> changes = view.model == null ? null : view.model.changes;
        for (; changes != null && changesSeen < changes.size(); changesSeen++) {
            System.out.println("  changed: " + changes.get(changesSeen));
        }
    }
}
