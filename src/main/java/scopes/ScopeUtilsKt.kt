package scopes

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.utils.SmartList

/** Adds [collection] to [collection1], reusing [collection1] when it already is a LinkedHashSet. */
fun mergeCollections(collection1: Collection<Any?>?, collection: Collection<Any?>): Collection<Any?>? {
    return when {
        // An empty addition returns collection1 untouched, which may itself be null.
        collection.isEmpty() -> collection1
        collection1 == null -> collection
        collection1 is LinkedHashSet<Any?> -> {
            // Mutates the caller's set in place; the returned value is that same set.
            collection1.addAll(collection)
            collection1
        }
        else -> {
            val answer = LinkedHashSet<Any?>(collection1)
            answer.addAll(collection)
            answer
        }
    }
}

/** Keeps the scopes that are neither null nor the empty scope. */
fun filterMemberScopes(scopes: Iterable<Any?>): SmartList<MemberScope> {
    val memberScopes = SmartList<MemberScope>();
    for(s in scopes) {
        // A non-null element that is not a MemberScope throws ClassCastException here.
        val memberScope = s as MemberScope?
        if(memberScope != null && memberScope !== MemberScope.Empty.INSTANCE) {
            memberScopes.add(memberScope)
        }
    }
    return memberScopes
}
