// Stand-in for androidx.savedstate, served by no registry under these names.
package androidx.savedstate

class SavedStateRegistry {
    var isSavingAllowed = false
}
