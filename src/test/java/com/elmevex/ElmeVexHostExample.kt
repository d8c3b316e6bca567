/*
 * Runs a text script of bridge calls and device steps against a Host backed by PatrolBackend. It
 * prints each line, each call's result as JSON and the host's log. The backend is seeded from a
 * JSON file and started before the first line. It is stopped in finally, even when a line fails.
 * Results kept under a name go into kept and are pasted into later lines as text before those
 * lines run.
 */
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
 * `methodName [json, args]`, or `NAME = methodName [json, args]` to keep the result, which later
 * arguments name as `$NAME` (the whole result) or `$NAME.key` (one key of a map result); host and
 * device steps start with `@`; `#` starts a comment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class ElmeVexHostExample {
  private val gson = Gson()
  private val kept = mutableMapOf<String, Any?>()

  @Test
  fun run() {
    val script = File(System.getProperty("script") ?: "examples/patrol.calls")
    val backend = PatrolBackend().seed(File(System.getProperty("patrols") ?: "examples/patrols.json")).start()
    println("host: backend stand-in at ${backend.baseUrl}")
    try {
      val host = Host(backend).apply { log = { println("host: $it") } }
      // Line numbers are 1-based and counted before blank and comment lines are dropped, so
      // messages point at the right line of the file.
      script.readLines().withIndex().map { (number, line) -> number + 1 to line.trim() }
        .filter { (_, line) -> line.isNotEmpty() && !line.startsWith("#") }.forEach { (number, line) ->
          println("host: >> $line")
          // Only a word followed by = at the very start makes a keep. A call whose JSON holds =
          // after a space is not split.
          val keep = Regex("^(\\w+)\\s*=\\s*(.+)$").find(line)?.groupValues
          // Only the part after NAME = is substituted; @accel files are resolved against the
          // script's folder.
          val result = step(host, script.parentFile ?: File("."), substitute("line $number `$line`", keep?.get(2) ?: line))
          // @ steps answer null, so keeping one stores null.
          if (keep != null) kept[keep[1]] = result
        }
      host.waitFor(500)
    } finally {
      backend.stop()
    }
  }

  /** Puts the kept results in for `$NAME` and `$NAME.key`; a name no earlier line kept stops the run. */
  private fun substitute(where: String, text: String): String =
    Regex("\\$(\\w+)(?:\\.(\\w+))?").replace(text) { match ->
      val name = match.groupValues[1]
      if (name !in kept) error("$where: no earlier line kept \$$name")
      val value = kept[name].let { if (match.groupValues[2].isEmpty()) it else (it as? Map<*, *>)?.get(match.groupValues[2]) }
      // Strings go in bare, anything else as JSON. With TRIP kept as {id=p1}, ["$TRIP.id"] becomes
      // ["p1"] and $TRIP becomes {"id":"p1"}. A missing key, or a key on a non-map, gives null.
      // escapeReplacement keeps $ or \ in the value from being read as group references.
      Regex.escapeReplacement(value as? String ?: gson.toJson(value))
    }

  private fun step(host: Host, dir: File, line: String): Any? {
    // The first word picks the step. rest is everything after the first space, and args is rest
    // split on whitespace.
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
        // Gson reads untyped JSON numbers as Double, so [3] reaches the host as 3.0; no rest means
        // no arguments.
        val callArgs: List<Any?> = if (rest.isEmpty()) emptyList() else gson.fromJson(rest, List::class.java)
        val result = host.call(word, *callArgs.toTypedArray())
        println("host: << $word = ${gson.toJson(result)}")
        return result
      }
    }
    return null
  }
}
