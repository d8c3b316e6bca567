package com.elmevex

import com.elmevex.backend.PatrolBackend
import com.elmevex.host.Host
import com.elmevex.host.ShadowArguments
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start of the program: plays the React Native host on Robolectric and runs a call script
 * (-Dscript=FILE, default examples/patrol.calls) against the module that ElmeVexPackage creates,
 * with the backend stand-in on 127.0.0.1 seeded from -Dpatrols=FILE. One JS call a line,
 * `methodName [json, args]`; host and device steps start with `@`; `#` starts a comment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class ElmeVexHostExample {
  private val gson = Gson()

  @Test
  fun run() {
    val script = File(System.getProperty("script") ?: "examples/patrol.calls")
    val backend = PatrolBackend().seed(File(System.getProperty("patrols") ?: "examples/patrols.json")).start()
    println("host: backend stand-in at ${backend.baseUrl}")
    try {
      val host = Host(backend).apply { log = { println("host: $it") } }
      script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
        println("host: >> $line")
        step(host, script.parentFile ?: File("."), line)
      }
      host.waitFor(500)
    } finally {
      backend.stop()
    }
  }

  private fun step(host: Host, dir: File, line: String) {
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    val args = rest.split(Regex("\\s+"))
    when (word) {
      "@settings" -> host.settings(JsonParser.parseString(rest).asJsonObject)
      "@wait" -> host.waitFor(rest.toLong())
      "@gps" -> host.gps(args[0].toDouble(), args[1].toDouble(), args[2].toFloat())
      "@accel" -> host.accel(File(dir, rest).readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { row -> row.split(',').map { it.trim().toDouble() }.toDoubleArray() })
      "@sim" -> host.sim(args[0].toInt(), args[1] == "present")
      "@boot" -> host.boot()
      "@work" -> host.runWork()
      "@network" -> host.network(rest == "on")
      "@resume" -> host.resume()
      "@pause" -> host.pause()
      else -> {
        val callArgs: List<Any?> = if (rest.isEmpty()) emptyList() else gson.fromJson(rest, List::class.java)
        val result = host.call(word, *callArgs.toTypedArray())
        println("host: << $word = ${gson.toJson(result)}")
      }
    }
  }
}
