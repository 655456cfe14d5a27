/*
 * Reads each row into two materials, each keyed by material, version, auxiliary property,
 * configuration, track number, project, lot and WBS, and builds consumer and consumed maps. An
 * iterative Tarjan pass assigns component indices. Levels are then relaxed over the component
 * edges in repeated passes. The optional material filter is applied only after that, and the
 * survivors are bucketed by level. Callers own the nest group and path collections; the method
 * only adds to them.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.macc.sca.algox.calc.input.LevelMatCode;

/**
 * Low-level codes of materials from parent/sub-material pairs (the parent consumes the sub).
 * A material's level is its longest distance from a material nobody consumes; materials that use
 * each other form a nest group and share one level; main and joint products share one level.
 * Levels come out deepest first, so every material comes after all that it consumes.
 */
public class MaterialLevelHelper {

    private MaterialLevelHelper() {
    }

    /**
     * @param src                rows of material… (parent) and submaterial… (sub) columns
     * @param specifyMatIds      when not empty, only these materials and those that consume them
     * @param relaMatMainJoinMap main/joint product keys, both directions
     * @param legalCheckLvlMats  not used (the run passes null)
     * @param nestMatGroups      receives the nest groups (material keys)
     * @param nestMatTreePaths   receives one path per nest group
     * @param withTopMaterial    not used: materials nobody consumes are levelled too (the run passes true)
     */
    public static List<List<LevelMatCode>> getMatLevelList(DataSet src, Collection<Long> specifyMatIds,
            Map<String, String> relaMatMainJoinMap, Set<LevelMatCode> legalCheckLvlMats,
            List<List<String>> nestMatGroups, Set<String> nestMatTreePaths, boolean withTopMaterial) {
        // A TreeMap keeps keys in string order, so materials within a level come out in key order.
        Map<String, LevelMatCode> nodes = new TreeMap<>();
        // Edges are kept in both directions: subs maps a parent key to what it consumes, and
        // parents maps a sub key to its consumers.
        Map<String, Set<String>> subs = new HashMap<>(16);
        Map<String, Set<String>> parents = new HashMap<>(16);
        for (Row row : src) {
            LevelMatCode parent = toLevelMatCode(row, "");
            LevelMatCode sub = toLevelMatCode(row, "sub");
            String parKey = getKey(parent);
            String subKey = getKey(sub);
            // A row whose sub material is 0 adds nothing at all.
            if (sub.getSubmaterial() == 0L) {
                continue;
            }
            nodes.putIfAbsent(subKey, sub);
            // A parent material of 0, or a parent equal to its sub, still leaves the sub as a node
            // but adds no edge, so self-consumption never becomes a nest group.
            if (parent.getSubmaterial() == 0L || parKey.equals(subKey)) {
                continue;
            }
            nodes.putIfAbsent(parKey, parent);
            subs.computeIfAbsent(parKey, k -> new HashSet<>(4)).add(subKey);
            parents.computeIfAbsent(subKey, k -> new HashSet<>(4)).add(parKey);
        }
        // 嵌套组：相互领用的物料
        Map<String, Integer> comp = new HashMap<>(nodes.size());
        // comp receives a component index for every node in nodes, which the level and output
        // steps rely on.
        List<List<String>> comps = strongComponents(nodes.keySet(), subs, comp);
        for (List<String> group : comps) {
            if (group.size() > 1) {
                nestMatGroups.add(group);
                // The path lists the group's sorted keys and returns to the first, e.g. group [A,
                // B] gives A->B->A.
                nestMatTreePaths.add(String.join("->", group) + "->" + group.get(0));
            }
        }
        // 低阶码：最长领用路径，主联产品同层
        Map<Integer, Integer> level = new HashMap<>(comps.size());
        boolean changed = true;
        // Each pass pushes every consumed component to at least its consumer's level plus one.
        // Passes stop once nothing changes or after comps.size() + 2 passes. Example: A consumes B
        // and B consumes C gives A 0, B 1, C 2.
        for (int round = 0; changed && round <= comps.size() + 1; round++) {
            changed = false;
            for (Map.Entry<String, Set<String>> edge : subs.entrySet()) {
                int p = comp.get(edge.getKey());
                for (String subKey : edge.getValue()) {
                    int c = comp.get(subKey);
                    int want = level.getOrDefault(p, 0) + 1;
                    // Edges inside one component are skipped, so a nest group does not raise
                    // itself; a component with no entry counts as level 0.
                    if (c != p && level.getOrDefault(c, 0) < want) {
                        level.put(c, want);
                        changed = true;
                    }
                }
            }
            // The map holds both directions of each pair, so raising only the key side still lifts
            // whichever of the two is lower. A pair with a key missing from the graph is ignored.
            if (relaMatMainJoinMap != null) {
                for (Map.Entry<String, String> pair : relaMatMainJoinMap.entrySet()) {
                    Integer a = comp.get(pair.getKey());
                    Integer b = comp.get(pair.getValue());
                    if (a != null && b != null && level.getOrDefault(a, 0) < level.getOrDefault(b, 0)) {
                        level.put(a, level.get(b));
                        changed = true;
                    }
                }
            }
        }
        // Filtering comes after levelling, so a kept material keeps the level it has in the whole
        // graph.
        Set<String> keep = specifyKeep(nodes, parents, specifyMatIds);
        TreeMap<Integer, List<LevelMatCode>> byLevel = new TreeMap<>((x, y) -> y - x);
        for (Map.Entry<String, LevelMatCode> node : nodes.entrySet()) {
            String key = node.getKey();
            if (keep != null && !keep.contains(key)) {
                continue;
            }
            LevelMatCode code = node.getValue();
            int lvl = level.getOrDefault(comp.get(key), 0);
            code.setLevel(lvl);
            // A leaf is a material that consumes nothing in the rows read.
            code.setIsleaf(!subs.containsKey(key));
            Set<String> ps = parents.get(key);
            if (ps != null) {
                // The material-side fields take one consumer's values; with several consumers, the
                // one picked follows the set's iteration order. A material nobody consumes leaves
                // these fields as constructed.
                LevelMatCode parent = nodes.get(ps.iterator().next());
                code.setMaterial(parent.getSubmaterial());
                code.setMatversion(parent.getSubmatversion());
                code.setAuxpty(parent.getSubauxpty());
                code.setConfiguredcode(parent.getSubconfiguredcode());
                code.setTracknumber(parent.getSubtracknumber());
                code.setProject(parent.getSubproject());
                code.setLot(parent.getSublot());
                code.setWbs(parent.getSubwbs());
                code.setMaterialnumber(parent.getSubmaterialnumber());
            }
            byLevel.computeIfAbsent(lvl, k -> new ArrayList<>(10)).add(code);
        }
        // Only levels that hold at least one kept material appear, so with filtering the list can
        // skip level numbers.
        return new ArrayList<>(byLevel.values());
    }

    /**
     * The specified materials and every material that consumes them, or null for all.
     */
    private static Set<String> specifyKeep(Map<String, LevelMatCode> nodes, Map<String, Set<String>> parents,
                                           Collection<Long> specifyMatIds) {
        if (specifyMatIds == null || specifyMatIds.isEmpty()) {
            return null;
        }
        Set<String> keep = new HashSet<>(16);
        Deque<String> todo = new ArrayDeque<>();
        for (Map.Entry<String, LevelMatCode> node : nodes.entrySet()) {
            // Seeds are matched on the material id alone, so every version, lot or other variant
            // of a specified material is kept.
            if (specifyMatIds.contains(node.getValue().getSubmaterial())) {
                todo.add(node.getKey());
            }
        }
        while (!todo.isEmpty()) {
            String key = todo.poll();
            // add returning false stops revisits, which also ends the walk around nest groups.
            if (keep.add(key) && parents.containsKey(key)) {
                todo.addAll(parents.get(key));
            }
        }
        return keep;
    }

    /**
     * Tarjan's strongly connected components, iterative; fills comp with key → component index.
     * Each component comes after every component it reaches; its keys are sorted.
     */
    public static List<List<String>> strongComponents(Collection<String> keys, Map<String, Set<String>> subs,
                                                       Map<String, Integer> comp) {
        List<List<String>> result = new ArrayList<>(keys.size());
        Map<String, Integer> index = new HashMap<>(keys.size());
        Map<String, Integer> low = new HashMap<>(keys.size());
        Deque<String> stack = new ArrayDeque<>();
        Set<String> onStack = new HashSet<>(keys.size());
        for (String root : keys) {
            if (index.containsKey(root)) {
                continue;
            }
            Deque<Object[]> work = new ArrayDeque<>();
            // Each work frame holds the vertex, a list copy of its successors and the index of the
            // next successor to visit. This replaces recursion, so graph depth is bounded by the
            // heap rather than the call stack.
            work.push(new Object[]{root, new ArrayList<>(subs.getOrDefault(root, new HashSet<>(0))), 0});
            index.put(root, index.size());
            low.put(root, index.get(root));
            stack.push(root);
            onStack.add(root);
            while (!work.isEmpty()) {
                Object[] frame = work.peek();
                String v = (String) frame[0];
                @SuppressWarnings("unchecked")
                List<String> next = (List<String>) frame[1];
                int i = (Integer) frame[2];
                if (i < next.size()) {
                    frame[2] = i + 1;
                    String w = next.get(i);
                    // An unvisited successor gets the next discovery index and its own frame, and
                    // is explored before v's remaining successors.
                    if (!index.containsKey(w)) {
                        index.put(w, index.size());
                        low.put(w, index.get(w));
                        stack.push(w);
                        onStack.add(w);
                        work.push(new Object[]{w, new ArrayList<>(subs.getOrDefault(w, new HashSet<>(0))), 0});
                    } else if (onStack.contains(w)) {
                        low.put(v, Math.min(low.get(v), index.get(w)));
                    }
                    continue;
                }
                // When v has no successors left, its low link flows back to the vertex that
                // reached it, as a recursive return would.
                work.pop();
                if (!work.isEmpty()) {
                    String u = (String) work.peek()[0];
                    low.put(u, Math.min(low.get(u), low.get(v)));
                }
                // v roots a component when its low link equals its own index; everything above it
                // on the stack forms that component.
                if (low.get(v).equals(index.get(v))) {
                    List<String> group = new ArrayList<>(2);
                    String w;
                    do {
                        w = stack.pop();
                        onStack.remove(w);
                        comp.put(w, result.size());
                        group.add(w);
                    } while (!w.equals(v));
                    group.sort(null);
                    result.add(group);
                }
            }
        }
        return result;
    }

    /**
     * The key of the sub side, in the form of MaterialCodeDto.getMaterialKey().
     */
    private static String getKey(LevelMatCode code) {
        // Joining all eight identity fields with @ makes two rows the same material only when
        // every field matches; a null lot prints as null.
        return String.format("%s@%s@%s@%s@%s@%s@%s@%s", code.getSubmaterial(), code.getSubmatversion(), code.getSubauxpty(),
                code.getSubconfiguredcode(), code.getSubtracknumber(), code.getSubproject(), code.getSublot(), code.getSubwbs());
    }

    /**
     * The material of the row with the given column prefix, held on the sub side.
     */
    private static LevelMatCode toLevelMatCode(Row row, String pre) {
        LevelMatCode code = new LevelMatCode();
        // With pre empty the parent columns are read, and with sub the sub columns. Both land on
        // the sub-side fields, so getKey works for either.
        code.setSubmaterial(row.getLong(pre + "material"));
        code.setSubmatversion(row.getLong(pre + "matversion"));
        code.setSubauxpty(row.getLong(pre + "auxpty"));
        code.setSubconfiguredcode(row.getLong(pre + "configuredcode"));
        code.setSubtracknumber(row.getLong(pre + "tracknumber"));
        code.setSubproject(row.getLong(pre + "project"));
        code.setSublot(row.getString(pre + "lot"));
        code.setSubwbs(row.getLong(pre + "wbs"));
        code.setSubmaterialnumber(row.getString(pre + "materialnumber"));
        return code;
    }
}
