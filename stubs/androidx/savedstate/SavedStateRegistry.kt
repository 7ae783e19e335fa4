// Stand-in for androidx.savedstate, served by no registry under these names.
package androidx.savedstate

class SavedStateRegistry {
    var f = false // saving state is allowed
}
