/*
 * Checks once a minute whether the core answers its health endpoint and posts alerts from a
 * foreground service. onStartCommand keeps the token, promotes the service with a persistent
 * notification and starts a single polling loop on the IO dispatcher. Each pass calls poll, which
 * gets a result from isCockpitUp and compares it with lastKnownUp and lastPeriodicTs. State
 * changes and the half-hourly report both go through notify under one id shared by all alerts. The
 * loop runs until onDestroy cancels it.
 */
package net.draronia.wonderlondon.personal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Servicio de PRIMER PLANO.
 * Mantiene un canal "respuestas_nucleo" activo y notifica:
 *   • Cambio de estado del Cockpit (abajo/arriba)
 *   • Estado periódico del núcleo cada 30 min
 */
class NotifyService : Service() {

    companion object {
        private const val CHANNEL_ID   = "respuestas_nucleo"
        private const val NOTIF_ID     = 4201
        private const val POLL_MS      = 60_000L
        private const val PERIODIC_MS  = 30 * 60_000L  // 30 min reporte de estado
        private const val EXTRA_TOKEN  = "token"

        /**
         * startForegroundService gives the service only a few seconds to call startForeground,
         * which onStartCommand does on every start.
         */
        fun start(ctx: Context, token: String) {
            val i = Intent(ctx, NotifyService::class.java).putExtra(EXTRA_TOKEN, token)
            ctx.startForegroundService(i)
        }
    }

    private val scope  = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job:   Job? = null
    private var token  = ""

    // último estado conocido del cockpit (true=arriba, false=abajo)
    private var lastKnownUp:  Boolean? = null
    /**
     * Zero means no report has been posted yet, so the first reachable poll reports at once, since
     * now minus 0 exceeds 1,800,000 ms.
     */
    private var lastPeriodicTs = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, so the elvis keeps the token already in memory.
        token = intent?.getStringExtra(EXTRA_TOKEN) ?: token
        startForeground(NOTIF_ID, buildOngoing())
        // Later start commands reuse the running loop instead of launching a second one.
        if (job?.isActive != true) {
            job = scope.launch {
                while (isActive) {
                    poll()
                    // The delay follows poll, so the real period is 60 s plus however long the
                    // health checks take.
                    delay(POLL_MS)
                }
            }
        }
        return START_STICKY
    }

    private fun poll() {
        // The first result only seeds lastKnownUp, so no change alert fires on it; the sequence
        // down, down, up alerts on the third poll.
        val up = isCockpitUp()
        val now = System.currentTimeMillis()

        // ── notificación por cambio de estado ───────────────────────────────
        if (lastKnownUp != null && lastKnownUp != up) {
            val msg = if (up) "🟢 NÚCLEO EN LÍNEA" else "🔴 NÚCLEO SIN RESPUESTA"
            val body = if (up) "El búnker responde de nuevo (gateway.example / LAN)."
                       else   "No se pudo contactar el Cockpit. Verifica la red o el búnker."
            notify(msg, body, up)
            // el reporte periódico espera otros 30 min, para no tapar este aviso (mismo id)
            lastPeriodicTs = now
        }
        lastKnownUp = up

        // ── notificación periódica de estado (cada 30 min) ──────────────────
        if (up && now - lastPeriodicTs > PERIODIC_MS) {
            // The report is posted only while the core is reachable, at most once per 30 minutes.
            lastPeriodicTs = now
            notify("🦉 NÚCLEO OPERATIVO",
                   "Canal de notificaciones activo · búnker respondiendo · 9 simbiontes listos.",
                   ongoing = true)
        }
    }

    /**
     * Tries the mesh base, then the LAN base, and either can be overridden by a system property;
     * the first 2xx wins. Any exception moves on to the next base, so an unreachable core can take
     * up to 2 × (5 s + 5 s) = 20 s to return false.
     */
    private fun isCockpitUp(): Boolean {
        for (b in listOf(System.getProperty("nucleo.mesh", "https://gateway.example"),
                         System.getProperty("nucleo.lan", "http://192.168.1.92:3000"))) {
            try {
                val c = URL("$b/api/health").openConnection() as HttpURLConnection
                c.requestMethod = "GET"; c.connectTimeout = 5000; c.readTimeout = 5000
                val ok = try { c.responseCode in 200..299 } finally { c.disconnect() }
                if (ok) return true
            } catch (_: Exception) {}
        }
        return false
    }

    private fun createChannel() {
        // From Android 8 on, the channel's low importance, not the builder priority, sets how
        // intrusive its notifications are; creating an existing channel again leaves it unchanged.
        val ch = NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW).apply {
            description = "Respuestas y estado del NÚCLEO B.U.H.O.N.E.T."
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
    }

    private fun buildOngoing(): Notification {
        // Request code 0 keeps this PendingIntent separate from the one in notify, which uses 1
        // for the same intent.
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_buron_shield)
            .setContentTitle("🦉 NÚCLEO B.U.H.O.N.E.T.")
            .setContentText("Canal de notificaciones activo · sondeo cada 60s")
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            .build()
    }

    /**
     * ongoing only picks the priority; every alert is still auto-cancelled when tapped.
     */
    private fun notify(title: String, body: String, ongoing: Boolean) {
        val pi = PendingIntent.getActivity(this, 1,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_buron_shield)
            .setContentTitle(title).setContentText(body)
            .setContentIntent(pi).setAutoCancel(true)
            .setPriority(if (ongoing) Notification.PRIORITY_LOW else Notification.PRIORITY_HIGH)
            .build()
        // Every alert uses id NOTIF_ID + 1, so a new alert replaces the last one while the
        // foreground notification keeps NOTIF_ID.
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID + 1, n)
    }

    override fun onDestroy() { job?.cancel(); super.onDestroy() }
}
