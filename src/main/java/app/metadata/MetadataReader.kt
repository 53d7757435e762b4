/*
 * Reads a version header from the stream, then parses the remaining bytes as a package fragment
 * with the built-in extensions registered, but only when that version is compatible; otherwise the
 * fragment is null. The stream is closed in both cases.
 */
package app.metadata

import java.io.InputStream
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsProtoBuf as ExtensionRegistrar
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite

/** 获取PackageFragment和version */
fun InputStream.readPackageFragment(): Pair<ProtoBuf.PackageFragment?, MetadataVersion> =
	use {
		val version = MetadataVersion.read(it)
		(if (version.isCompatible()) {
			val extensionRegistry = ExtensionRegistryLite.newInstance()
			ExtensionRegistrar.registerAllExtensions(extensionRegistry)
			ProtoBuf.PackageFragment.parseFrom(it, extensionRegistry)
		} else null) to version
	}
