/*
 * Implements CoreComponent by forwarding each dependency accessor to the static get() of the
 * matching provider object, so the component keeps no state of its own. Callers ask the component
 * for a dependency and receive exactly what that provider returns, with nothing cached, wrapped or
 * checked here. Whether a value is shared or newly built is decided entirely inside each provider.
 * The one method that returns nothing is inject, which writes a post office into a
 * ParcelPosterTask field. Because there are no fields, separate DefaultCoreComponent instances
 * behave identically.
 */
package ir.dorravo.core

import android.content.Context

import ir.dorravo.AppManifest_Provider
import ir.dorravo.Authentication_Provider
import ir.dorravo.UserConfiguration_Provider
import ir.dorravo.UserIdProvider
import ir.dorravo.UserIdProvider_Provider
import ir.dorravo.di.Context_Provider
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.CoreLifecycle
import ir.dorravo.internal.CoreLifecycle_Provider
import ir.dorravo.internal.EngineRegistry
import ir.dorravo.internal.EngineRegistry_Provider
import ir.dorravo.internal.MetrixConfig
import ir.dorravo.internal.MetrixConfig_Provider
import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.internal.MetrixMoshi_Provider
import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.MetrixStorage_Provider
import ir.dorravo.internal.messaging.PostOffice_Provider
import ir.dorravo.internal.messaging.message.MessageCourier
import ir.dorravo.internal.messaging.message.MessageCourier_Provider
import ir.dorravo.internal.messaging.message.MessageRegistry
import ir.dorravo.internal.messaging.message.MessageRegistry_Provider
import ir.dorravo.internal.messaging.message.MessageStore
import ir.dorravo.internal.messaging.message.MessageStore_Provider
import ir.dorravo.internal.messaging.stamp.StampRegistry
import ir.dorravo.internal.messaging.stamp.StampRegistry_Provider
import ir.dorravo.internal.task.TaskScheduler
import ir.dorravo.internal.task.TaskScheduler_Provider
import ir.dorravo.messaging.MessageRegistrar_Provider
import ir.dorravo.messaging.MessageSender_Provider
import ir.dorravo.messaging.StampRegistrar_Provider
import ir.dorravo.network.NetworkCourier_Provider
import ir.dorravo.helpers.DeviceInfoHelper
import ir.dorravo.helpers.GeoUtils
import ir.dorravo.helpers.NetworkInfoHelper
import ir.dorravo.helpers.SimInfoHelper
import ir.dorravo.helpers.AdvertisingInfoProvider
import ir.dorravo.messages.MessageRegistrar
import ir.dorravo.messages.MessageSender
import ir.dorravo.messages.StampRegistrar
import ir.dorravo.net.NetworkCourier
import ir.dorravo.AppManifest
import ir.dorravo.Authentication
import ir.dorravo.UserConfiguration
import ir.dorravo.tasks.ParcelPosterTask
import ir.dorravo.utils.AdvertisingInfoProvider_Provider
import ir.dorravo.utils.DeviceInfoHelper_Provider
import ir.dorravo.utils.GeoUtils_Provider
import ir.dorravo.utils.NetworkInfoHelper_Provider
import ir.dorravo.utils.SimInfoHelper_Provider
import ir.dorravo.utils.common.ApplicationInfoHelper
import ir.dorravo.utils.common.ApplicationInfoHelper_Provider
import ir.dorravo.utils.common.CommonDeviceInfoHelper
import ir.dorravo.utils.common.CommonDeviceInfoHelper_Provider
import ir.dorravo.utils.common.DeviceIdHelper
import ir.dorravo.utils.common.DeviceIdHelper_Provider
import ir.dorravo.utils.common.ManifestReader
import ir.dorravo.utils.common.ManifestReader_Provider

/**
 * With no fields and no constructor arguments, creating several instances costs nothing, and all
 * of them forward to the same providers.
 */
class DefaultCoreComponent : CoreComponent {
    /**
     * Every accessor below has the same shape: no caching and no null handling, just the
     * provider's get(). Any exception or odd value from a provider therefore reaches the caller
     * unchanged.
     */
    override fun advertisingInfoProvider(): AdvertisingInfoProvider {
        return AdvertisingInfoProvider_Provider.get()
    }

    override fun appManifest(): AppManifest {
        return AppManifest_Provider.get()
    }

    override fun applicationInfoHelper(): ApplicationInfoHelper {
        return ApplicationInfoHelper_Provider.get()
    }

    override fun authentication(): Authentication {
        return Authentication_Provider.get()
    }

    override fun commonDeviceInfoHelper(): CommonDeviceInfoHelper {
        return CommonDeviceInfoHelper_Provider.get()
    }

    /**
     * The Android Context comes straight from Context_Provider and is not stored here. How long it
     * lives and what kind of context it is depend on that provider.
     */
    override fun context(): Context {
        return Context_Provider.get()
    }

    override fun coreLifecycle(): CoreLifecycle {
        return CoreLifecycle_Provider.get()
    }

    override fun deviceIdHelper(): DeviceIdHelper {
        return DeviceIdHelper_Provider.get()
    }

    override fun deviceInfoHelper(): DeviceInfoHelper {
        return DeviceInfoHelper_Provider.get()
    }

    override fun engineRegistry(): EngineRegistry {
        return EngineRegistry_Provider.get()
    }

    override fun geoUtils(): GeoUtils {
        return GeoUtils_Provider.get()
    }

    /**
     * This is field injection rather than a return value: the task's postOffice is assigned on
     * every call. It must run before the task reads postOffice, and calling it twice simply
     * reassigns it to whatever the provider yields then.
     */
    override fun inject(task: ParcelPosterTask) {
        task.postOffice = PostOffice_Provider.get()
    }

    override fun manifestReader(): ManifestReader {
        return ManifestReader_Provider.get()
    }

    override fun messageCourier(): MessageCourier {
        return MessageCourier_Provider.get()
    }

    override fun messageRegistrar(): MessageRegistrar {
        return MessageRegistrar_Provider.get()
    }

    override fun messageRegistry(): MessageRegistry {
        return MessageRegistry_Provider.get()
    }

    override fun messageSender(): MessageSender {
        return MessageSender_Provider.get()
    }

    override fun messageStore(): MessageStore {
        return MessageStore_Provider.get()
    }

    override fun metrixConfig(): MetrixConfig {
        return MetrixConfig_Provider.get()
    }

    override fun metrixMoshi(): MetrixMoshi {
        return MetrixMoshi_Provider.get()
    }

    override fun metrixStorage(): MetrixStorage {
        return MetrixStorage_Provider.get()
    }

    override fun networkCourier(): NetworkCourier {
        return NetworkCourier_Provider.get()
    }

    override fun networkInfoHelper(): NetworkInfoHelper {
        return NetworkInfoHelper_Provider.get()
    }

    override fun simInfoHelper(): SimInfoHelper {
        return SimInfoHelper_Provider.get()
    }

    override fun stampRegistrar(): StampRegistrar {
        return StampRegistrar_Provider.get()
    }

    override fun stampRegistry(): StampRegistry {
        return StampRegistry_Provider.get()
    }

    override fun taskScheduler(): TaskScheduler {
        return TaskScheduler_Provider.get()
    }

    override fun userConfiguration(): UserConfiguration {
        return UserConfiguration_Provider.get()
    }

    override fun userIdProvider(): UserIdProvider {
        return UserIdProvider_Provider.get()
    }

    /**
     * The empty companion object gives code elsewhere a receiver for extension functions or
     * properties written as DefaultCoreComponent.something.
     */
    companion object
}
