/*
 * Tracks which experiment assignment is in effect by pointing activeState at one of two holders:
 * serverState, or pendingState, which the constructor builds with a separate provider. Incoming
 * assignments go through queueStateUpdate and queueOrApply, which wrap a QueueStateTask in
 * executor filters. The merge path, applyIfNewer then mergeAndReport, evaluates the config through
 * visitor pipelines into a StateSnapshot. saveSnapshot stores that snapshot and sends it over a
 * reflective bridge tagged with computeHash. The bridge calls back into restoreSnapshot,
 * scheduleSync and applyServerResponse; applyServerResponse either promotes the pending holder or
 * rolls back to serverState. Nearly all state access synchronizes on the instance.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class StateSyncManager implements SnapshotController {
	static final String TAG = StateSyncManager.class.getSimpleName();

	/**
	 * Built once at class load by running each masked entry through decode; the indexes are used
	 * as log texts and as bridge message names.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			STRINGS[index] = decode(encoded[index]);
		}
	}

	private final String appKey;
	private final String userId;
	private final AppContext appContext;
	private SyncBridge bridge;
	private DatabaseProvider databaseProvider;
	private final List<TaskExecutor> executors;
	private final ExperimentManager experimentManager;
	private final ServiceEndpoints endpoints;
	private final ExperimentTracker experimentTracker;
	/**
	 * Built in the constructor from the pending provider; it becomes active when it already holds
	 * an assignment at startup, or when applyResult runs.
	 */
	private final StateHolder pendingState;
	/**
	 * Always the constructor's serverState argument; hasPendingState compares activeState against
	 * this reference.
	 */
	private final StateHolder serverState;
	/**
	 * Within this class it is only ever set to serverState or pendingState.
	 */
	StateHolder activeState;
	/**
	 * Null until a save or restore, and reset to null when a rollback finds no server assignment;
	 * computeHash and getSnapshotIds treat null as empty sets.
	 */
	private StateSnapshot snapshot;
	/**
	 * Counts onSyncRetry calls while a pending state exists; applyResult resets it to zero.
	 */
	private int retryCount = 0;
	private Clock clock;
	/**
	 * Copy-on-write, so listeners can be iterated while others are being added.
	 */
	List<StateChangeListener> listeners = new CopyOnWriteArrayList();

	// Reverses the XOR masking of the stored strings.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			// The mask cycles with period five over the character index, so a string is restored
			// only if it is decoded from its first character.
			switch (index % 5) {
				case 0:
					mask = 74;
					break;
				case 1:
					mask = 93;
					break;
				case 2:
					mask = 1;
					break;
				case 3:
					mask = 92;
					break;
				default:
					mask = 22;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		// Interning makes decoded values share the pooled instance for equal text.
		return new String(chars).intern();
	}

	/**
	 * activeState starts at serverState and switches to the pending holder only if that holder
	 * already contains an assignment. The three bridge names are bound to the private methods
	 * restoreSnapshot, scheduleSync and applyServerResponse, and the bridge is built on the
	 * background thread.
	 */
	public StateSyncManager(StateHolder serverState, DatabaseProvider databaseProvider, DatabaseProvider pendingProvider, List<TaskExecutor> executors, ExperimentManager experimentManager, ServiceEndpoints endpoints, ExperimentTracker experimentTracker, String appKey, String userId, AppContext appContext, Clock clock) {
		this.activeState = serverState;
		this.serverState = serverState;
		this.databaseProvider = databaseProvider;
		this.executors = executors;
		this.experimentManager = experimentManager;
		this.endpoints = endpoints;
		this.experimentTracker = experimentTracker;
		this.appKey = appKey;
		this.userId = userId;
		this.appContext = appContext;
		this.clock = clock;
		ApptimizeLog.info(TAG, STRINGS[15]);
		this.pendingState = new StateHolder(pendingProvider, appContext, true);
		if (this.pendingState.get() != null) {
			this.activeState = this.pendingState;
			this.pendingState.refresh();
		}
		try {
			// The methods are looked up by name and parameter types, so renaming any of them or
			// changing its signature leads to the NoSuchMethodException path below.
			this.bridge = new ReflectionBinder(this).bind(STRINGS[12], StateSyncManager.class.getDeclaredMethod("restoreSnapshot", new Class[] { Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class })).bind(STRINGS[14], StateSyncManager.class.getDeclaredMethod("scheduleSync", new Class[0])).bind(STRINGS[11], StateSyncManager.class.getDeclaredMethod("applyServerResponse", new Class[] { Map.class })).build(appContext.getBackgroundThread());
			return;
		} catch (NoSuchMethodException e) {
			ApptimizeLog.errorSystemWithThrowable(TAG, STRINGS[13], e);
		}
	}

	@Override
	public synchronized long computeHash() {
		Adler32 adler = new Adler32();
		Set<Long> ids = new HashSet();
		Set<String> keys = new HashSet();
		if (this.snapshot != null) {
			ids = this.snapshot.getIds();
			keys = this.snapshot.getKeys();
		}
		CryptoUtil.updateChecksum(adler, CryptoUtil.checksumValue(ids));
		CryptoUtil.updateChecksum(adler, CryptoUtil.checksumValue(keys));
		return adler.getValue();
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
		try {
			// Persists the current snapshot through StateFactory; a JSON failure is reported as
			// PARSE_ERROR instead of being thrown.
			StateFactory.save(this.databaseProvider, getSnapshot());
		} catch (JSONException e) {
			this.appContext.getEventTracker().trackError(EventType.PARSE_ERROR, e);
		}
	}

	@Override
	public void flush() {
	}

	public synchronized void queueStateUpdate(ExperimentConfig config, String stateName, String stateValue, Snapshot update, Set<Long> ids, AudienceQuery result) {
		// While a pending state is active, the new assignment is written straight into serverState
		// without any task. rollbackToServerState reads serverState after switching back, so this
		// is the value it uses.
		if (hasPendingState()) {
			this.serverState.set(new Assignment(this.userId, stateName, stateValue, this.appContext.getTimerProvider().getTimestamp(), config, ids));
			return;
		}
		queueOrApply(config, stateName, stateValue, false, update, ids, result);
	}

	public synchronized void applyPendingState(final Snapshot update, final Set<Long> ids, final AudienceQuery result, Runnable runnable) {
		// Three outcomes. An experiment config runs ApplyStateTask. Any other config reloads the
		// snapshot from storage and runs ReconcileTask. With no assignment, the runnable runs
		// right away on the calling thread while the lock is held.
		final Assignment assignment = this.activeState.get();
		if (assignment != null) {
			final ExecutionContext context = assignment.getConfig();
			if ((context instanceof ExperimentConfig)) {
				runWrapped(context, new ApplyStateTask(this, context, update, assignment, ids, result, runnable));
				return;
			}
			this.snapshot = StateFactory.create(this.databaseProvider.getStorage(), this.appContext);
			runWrapped(context, new ReconcileTask(this, runnable));
			return;
		}
		ApptimizeLog.debugSystem(TAG, STRINGS[0]);
		runnable.run();
	}

	synchronized void applyIfNewer(ExecutionContext executionContext, Snapshot update, Assignment assignment, Set<Long> ids, AudienceQuery result) {
		Assignment current = getActiveState();
		// The incoming context loses only to a strictly higher priority. For example, current
		// priority 5 with incoming 3 returns early, while incoming 5 goes on to merge.
		if (current != null && current.getConfig().getPriority() > executionContext.getPriority()) {
			return;
		}
		mergeAndReport((ExperimentConfig) executionContext, update, assignment, ids, result);
	}

	static Runnable wrapWithFilters(ExecutionContext executionContext, ExecutorList<TaskExecutor> filters, Runnable runnable) {
		return new FilterRunnable(filters, runnable, executionContext);
	}

	private static Runnable wrapCallback(ExecutionContext executionContext, ExecutorList<TaskExecutor> filters, Runnable runnable) {
		return new CallbackRunnable(filters, runnable, executionContext);
	}

	private void runWithFilters(ExecutionContext executionContext, Runnable runnable) {
		// run() is invoked directly on the wrapper, so it starts on the calling thread with every
		// configured executor in the filter list.
		wrapWithFilters(executionContext, ExecutorList.of(this.executors), runnable).run();
	}

	private void runWrapped(ExecutionContext executionContext, Runnable runnable) {
		wrapCallback(executionContext, ExecutorList.of(this.executors), runnable).run();
	}

	synchronized void onSyncRetry() {
		// Acts only on the background thread and only while a pending state exists. The first
		// retry refreshes the active holder, the second rolls back to serverState, and any later
		// call does nothing. After a rollback hasPendingState is false, so the counter stops
		// rising until a pending state returns.
		if (!this.appContext.getBackgroundThread().isCurrentThread()) {
			return;
		}
		if (!hasPendingState()) {
			return;
		}
		this.retryCount += 1;
		if (this.retryCount == 2) {
			rollbackToServerState();
			return;
		} else if (this.retryCount != 1) {
			return;
		}
		this.activeState.refresh();
	}

	public void applyResult(ExperimentConfig config) {
		synchronized (this) {
			this.retryCount = 0;
			ApptimizeLog.info(TAG, STRINGS[8]);
			// Makes the pending holder active, so hasPendingState turns true. The holder is
			// refreshed before it is cleared.
			this.activeState = this.pendingState;
			this.activeState.refresh();
			this.activeState.clear();
		}
		// Runs outside the lock. The event is recorded with an empty value, and the config is sent
		// over the bridge with the current hash.
		this.experimentManager.recordEventAsync(config, "", null, true);
		try {
			this.bridge.send(STRINGS[6], computeHash(), new Object[] { JsonUtils.toMap(config.toJson()) });
			return;
		} catch (JSONException e) {
			ApptimizeLog.warningSystemWithThrowable(TAG, STRINGS[7], e);
			this.appContext.getEventTracker().trackError(EventType.PARSE_ERROR, e);
		}
	}

	public void rollbackToServerState() {
		ExecutionContext context = null;
		Assignment assignment = null;
		synchronized (this) {
			// The holder that was active is refreshed before the switch, and the server assignment
			// is then read under the same lock.
			this.activeState.refresh();
			this.activeState = this.serverState;
			assignment = this.activeState.get();
			if (assignment != null) {
				context = assignment.getConfig();
			} else {
				// With no server assignment the snapshot is dropped, so the hash sent below covers
				// empty id and key sets.
				this.snapshot = null;
			}
		}
		// A null context fails instanceof, so no event is recorded when serverState has no
		// assignment. The bridge message is still sent, with a null payload.
		if ((context instanceof ExperimentConfig)) {
			ExperimentConfig config = (ExperimentConfig) context;
			String value = assignment.getValue();
			this.experimentManager.recordEventAsync(config, value, assignment.getDescription(), true);
		}
		this.bridge.send(STRINGS[17], computeHash(), new Object[] { null });
	}

	public void applyServerResponse(Map<Object, Object> data) {
		// A null response means rollback. A response that fails to parse is only logged and
		// tracked, and the active state stays as it is.
		if (data == null) {
			rollbackToServerState();
			return;
		}

		ExperimentConfig config = null;
		try {
			config = ExperimentConfig.fromJson(JsonUtils.toJsonObject(data), this.appContext);
		} catch (JSONException e) {
			ApptimizeLog.warningSystemWithThrowable(TAG, STRINGS[1], e);
			this.appContext.getEventTracker().trackError(EventType.PARSE_ERROR, e);
		}
		if (config != null) {
			applyResult(config);
		}
	}

	synchronized void queueOrApply(ExperimentConfig config, String stateName, String stateValue, boolean force, Snapshot update, Set<Long> ids, AudienceQuery result) {
		final Assignment current = this.activeState.get();
		Assignment assignment = new Assignment(this.userId, stateName, stateValue, this.appContext.getTimerProvider().getTimestamp(), config, ids);
		// An unforced update that isStateChanged deems unchanged is stored directly in the active
		// holder, with no task and no re-evaluation.
		if ((!force) && (!isStateChanged(current, assignment))) {
			this.activeState.set(assignment);
			return;
		}
		int priority = config.getPriority();
		// Otherwise QueueStateTask runs through the executor filters, carrying the config's
		// priority.
		runWithFilters(config, new QueueStateTask(this, priority, assignment, config, update, ids, result));
	}

	/**
	 * Keys are kept as they are and each attribute becomes its JSON map; one JSONException aborts
	 * the whole conversion.
	 */
	private static Map<String, Map<Object, Object>> toJsonMaps(Map<String, AbstractAttribute> attributes) throws JSONException {
		HashMap result = new HashMap();
		Iterator iterator = attributes.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			result.put(entry.getKey(), JsonUtils.toMap(((AbstractAttribute) entry.getValue()).toJson()));
		}
		return result;
	}

	private Map<String, AbstractAttribute> parseAttributes(Map<String, Map<Object, Object>> data) throws JSONException {
		HashMap result = new HashMap();
		Iterator iterator = data.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			try {
				// A ClassCastException, from a value that is not a map or a parsed action that is
				// not an attribute, is turned into a JSONException, so callers handle a single
				// failure type.
				result.put(entry.getKey(), (AbstractAttribute) Action.parse(JsonUtils.toJsonObject((Map) entry.getValue()), this.appContext));
			} catch (ClassCastException e) {
				throw new JSONException(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Called through the bridge with plain maps. The snapshot field is assigned only after every
	 * part has parsed, so on JSONException or ConditionException the previous snapshot stays in
	 * place.
	 */
	private synchronized void restoreSnapshot(Map<Object, Object> assignmentData, Map<String, Map<Object, Object>> variables, Map<String, Map<Object, Object>> legacyVariables, Map<String, Long> variableExperiments, Set<Long> ids, Set<String> keys, List<Object> features) {
		try {
			this.snapshot = new StateSnapshot(Assignment.fromJson(JsonUtils.toJsonObject(assignmentData), this.appContext), parseAttributes(variables), parseAttributes(legacyVariables), variableExperiments, ids, keys, Features.fromJson(JsonUtils.toJsonArray(features)));
			return;
		} catch (JSONException e) {
			ApptimizeLog.warningSystemWithThrowable(TAG, STRINGS[9], e);
			this.appContext.getEventTracker().trackError(EventType.PARSE_ERROR, e);
			return;
		} catch (ConditionException e) {
			ApptimizeLog.warningSystemWithThrowable(TAG, STRINGS[10], e);
			this.appContext.getEventTracker().trackError(EventType.PARSE_ERROR, e);
		}
	}

	private synchronized void saveSnapshot(Assignment assignment, Map<String, AbstractAttribute> variables, Map<String, AbstractAttribute> legacyVariables, Map<String, Long> variableExperiments, Set<Long> ids, Set<String> keys, List<Features> features) {
		// The local snapshot is replaced before serialising, so the hash sent covers the new ids
		// and keys. If serialising fails, the snapshot is still replaced but nothing is sent.
		this.snapshot = new StateSnapshot(assignment, variables, legacyVariables, variableExperiments, ids, keys, features);
		try {
			this.bridge.send(STRINGS[5], computeHash(), new Object[] { JsonUtils.toMap(assignment.toJson()), toJsonMaps(variables), toJsonMaps(legacyVariables), variableExperiments, ids, keys, JsonUtils.toList(Features.toJson(features)) });
			return;
		} catch (JSONException e) {
			ApptimizeLog.warningSystemWithThrowable(TAG, STRINGS[4], e);
			this.appContext.getEventTracker().trackError(EventType.PARSE_ERROR, e);
		}
	}

	synchronized void mergeAndReport(ExperimentConfig config, Snapshot stateUpdate, Assignment assignment, Set<Long> ids, AudienceQuery result) {
		// The change list is copied into a new ArrayList, so adding unclaimed remote assignments
		// below leaves the incoming update untouched.
		List pending = new ArrayList(stateUpdate.getChanges());
		Map remoteAssignments = stateUpdate.getExperiments();
		this.experimentTracker.track(config.getEvents(), result);
		// Conditions are evaluated against the tracker state after this config's events are
		// tracked, the clock's current time and the config's priority.
		AudienceQuery evaluationResult = result.withState(this.experimentTracker.getState()).withTime(this.clock.now()).withPriority(config.getPriority());

		HashMap<String, AbstractAttribute> variables = new HashMap<String, AbstractAttribute>();
		HashMap<String, AbstractAttribute> legacyVariables = new HashMap<String, AbstractAttribute>();
		HashMap<String, Long> variableExperiments = new HashMap<String, Long>();
		HashMap<Long, ExperimentAssignment> assignments = new HashMap<Long, ExperimentAssignment>();
		HashSet<String> stateKeys = new HashSet<String>();
		HashSet<Long> assignmentIds = new HashSet<Long>();
		ArrayList<Features> features = new ArrayList<Features>();
		ChangeTracker changeTracker = ChangeTracker.create();

		// Legacy mode holds when any targeting rule is false or null; a null rule list counts as
		// all matching.
		boolean legacyMode = !allMatch(config.getTargetingRules(), evaluationResult);
		// Legacy variables are built only when no ids are supplied; otherwise legacyVariables
		// stays empty in the saved snapshot.
		if (ids.isEmpty()) {
			buildLegacyPipeline(config, legacyVariables, variableExperiments, features, evaluationResult, this.appContext);
		}
		Set<String> keys = collectKeys(config, ids, evaluationResult);
		buildPipeline(config, remoteAssignments, assignments, variables, assignmentIds, variableExperiments, features, changeTracker, ids, evaluationResult, this.appKey, this.appContext);

		for (MetricEntry metric : config.getMetrics()) {
			// A metric with an empty any list and a null all list gives anyMatch false and
			// allMatch true, so its feature is added only outside legacy mode.
			if (anyMatch(metric.getAnyConditions(), evaluationResult) || (allMatch(metric.getAllConditions(), evaluationResult) && !legacyMode)) {
				features.add(metric.getFeature());
			}
		}

		Iterator iterator = remoteAssignments.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Long key = (Long) entry.getKey();
			// Remote assignments whose id the pipeline did not place into assignments are carried
			// forward as pending changes.
			if (!assignments.containsKey(key)) {
				pending.add(entry.getValue());
			}
		}
		// Changes are recorded, then the snapshot is saved and sent, then the pending report is
		// posted.
		this.endpoints.record(changeTracker.getChanges());
		saveSnapshot(assignment, variables, legacyVariables, variableExperiments, assignmentIds, keys, features);
		reportPending(new Snapshot(assignments, pending, -1L));
		ApptimizeLog.verboseSystem(TAG, STRINGS[3] + keys);
		ApptimizeLog.infoSystem(TAG, STRINGS[2]);
	}

	static boolean anyMatch(List<Condition> conditions, AudienceQuery result) {
		// Stops at the first condition that evaluates to TRUE; null counts as no match, and an
		// empty list gives false.
		Iterator iterator = conditions.iterator();
		Boolean matched;
		do {
			if (!iterator.hasNext()) {
				return false;
			}
			Condition condition = (Condition) iterator.next();
			matched = condition.evaluate(result);
		} while ((matched == null) || (!matched.booleanValue()));
		return true;
	}

	static boolean allMatch(List<Condition> conditions, AudienceQuery result) {
		// A null list or an empty list gives true. Evaluation stops at the first false or null
		// result.
		if (conditions == null) {
			return true;
		}
		for (Condition condition : conditions) {
			Boolean matched = condition.evaluate(result);
			if (matched == null || !matched.booleanValue()) {
				return false;
			}
		}
		return true;
	}

	private static Set<String> collectKeys(ExperimentConfig config, Set<Long> activeIds, AudienceQuery result) {
		QueryContext queryContext = new QueryContext();
		SetFilter setFilter = new SetFilter(activeIds);
		queryContext.setFilter = setFilter;
		ResultFilter resultFilter = new ResultFilter(result);
		queryContext.resultFilter = resultFilter;
		Pipeline pipeline = new Pipeline(queryContext);
		pipeline.register(setFilter);
		pipeline.register(resultFilter);
		// The visit fills queryContext.keys through the two registered filters, which limit keys
		// to the given ids and the evaluation result.
		config.accept(pipeline);
		return queryContext.keys;
	}

	private static void buildPipeline(ExperimentConfig config,
									  Map<Long, ExperimentAssignment> remoteAssignments,
									  Map<Long, ExperimentAssignment> assignments,
									  Map<String, AbstractAttribute> variables,
									  Set<Long> activeIds,
									  Map<String, Long> variableExperiments,
									  List<Features> features,
									  ChangeTracker changeTracker,
									  Set<Long> forcedIds,
									  AudienceQuery result,
									  String appKey,
									  AppContext appContext) {

		// The first map argument feeds AssignmentStage, which writes into the caller's
		// assignments, variables, ids, variableExperiments and features collections.
		AssignmentStage assignmentStage = new AssignmentStage(remoteAssignments, assignments, activeIds, variables, variableExperiments, features, appContext);
		PassThroughStage passThroughStage = new PassThroughStage();
		SortStage sortStage = new SortStage(changeTracker);
		// The request chain is passThrough, then assignment, then sort; the sort stage records its
		// changes into changeTracker.
		RequestChain requestChain = new RequestChain(passThroughStage, new RequestChain(assignmentStage, sortStage));
		ResultFilter resultFilter = new ResultFilter(result);
		ResolverStage resolverStage = new ResolverStage();
		AudienceStage audienceStage = new AudienceStage();
		SetFilter setFilter = new SetFilter(forcedIds);
		FlagStage flagStage = new FlagStage();
		IdMatcher idMatcher = new IdMatcher(appKey, requestChain);
		idMatcher.register(resultFilter);
		idMatcher.register(setFilter);
		idMatcher.register(resolverStage);
		idMatcher.register(audienceStage);
		idMatcher.register(flagStage);
		// The stages reference each other, so these links are set after every stage exists and
		// before config.accept starts the visit; links set afterwards would be missing while it
		// runs.
		audienceStage.resolver = resolverStage;
		audienceStage.resultFilter = resultFilter;
		audienceStage.setFilter = setFilter;
		resolverStage.matcher = idMatcher;
		passThroughStage.resultFilter = resultFilter;
		passThroughStage.setFilter = setFilter;
		passThroughStage.audienceStage = audienceStage;
		sortStage.audienceStage = audienceStage;
		assignmentStage.flagStage = flagStage;
		assignmentStage.audienceStage = audienceStage;
		config.accept(idMatcher);
	}

	private static void buildLegacyPipeline(ExperimentConfig config, Map<String, AbstractAttribute> legacyVariables, Map<String, Long> variableExperiments, List<Features> features, AudienceQuery result, AppContext appContext) {
		LegacyStage legacyStage = new LegacyStage(legacyVariables, variableExperiments, features, appContext);
		LegacyFinalStage legacyFinalStage = new LegacyFinalStage();
		// As in buildPipeline, the final stage and the filter are linked before config.accept
		// drives the visit that fills legacyVariables, variableExperiments and features.
		legacyStage.finalStage = legacyFinalStage;
		ResultFilter resultFilter = new ResultFilter(result);
		legacyStage.resultFilter = resultFilter;
		Pipeline legacyPipeline = new Pipeline(legacyStage);
		config.accept(legacyPipeline.register(resultFilter).register(legacyFinalStage));
	}

	private static boolean isStateChanged(Assignment previous, Assignment next) {
		// The order of checks matters. A higher incoming priority always counts as a change, even
		// with the same name and value. A lower priority counts only through the later checks. For
		// example, previous priority 2 with an ExperimentConfig, value A and name N, against next
		// priority 2 with value A and name N, gives false.
		if (previous == null) {
			return true;
		}
		if (next.getConfig().getPriority() > previous.getConfig().getPriority()) {
			return true;
		}
		if (!(previous.getConfig() instanceof ExperimentConfig)) {
			return true;
		}
		if (!next.getValue().equals(previous.getValue())) {
			return true;
		}
		return !next.getName().equals(previous.getName());
	}

	public synchronized void addListener(StateChangeListener listener) {
		this.listeners.add(listener);
	}

	private synchronized void reportPending(Snapshot update) {
		// The report task is posted to the background thread to run later, while the bridge
		// message, with the hash and an empty payload, is sent right away.
		this.appContext.getBackgroundThread().post(new ReportTask(this, update));
		this.bridge.send(STRINGS[16], computeHash(), new Object[0]);
	}

	/**
	 * Bound to the bridge; it only posts a StartupRunnable to the background thread.
	 */
	private synchronized void scheduleSync() {
		this.appContext.getBackgroundThread().post(new StartupRunnable(this));
	}

	final synchronized boolean hasPendingState() {
		// This is a reference comparison, not a content comparison: it is true whenever
		// activeState is a holder other than serverState.
		return this.activeState != this.serverState;
	}

	public synchronized Assignment getActiveState() {
		return this.activeState.get();
	}

	public synchronized Set<Long> getSnapshotIds() {
		if (this.snapshot != null) {
			return this.snapshot.getIds();
		}
		// When there is no snapshot, an empty immutable set is returned instead of null.
		return Collections.emptySet();
	}

	/**
	 * May return null, as described for the snapshot field.
	 */
	public synchronized StateSnapshot getSnapshot() {
		return this.snapshot;
	}
}
