package ua.calsalor.mangaleaf.model.source

/**
 * fanfox.net is MangaHere's sister site: the same markup and endpoints under its own host.
 */
class FanfoxSource : MangaHereSource("https://fanfox.net")
