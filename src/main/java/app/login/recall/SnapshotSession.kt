package app.login.recall

import app.activity.ActivityDataHolder

/**
 * The snapshot selector's choices, held per activity until the selection callback takes them.
 */
class SnapshotSession : ActivityDataHolder()
