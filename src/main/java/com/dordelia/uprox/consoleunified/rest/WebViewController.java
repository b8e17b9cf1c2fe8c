/*
 * Maps the root path and every path under /ui/ to the same "index" view name.
 */
package com.dordelia.uprox.consoleunified.rest;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class WebViewController {

    @GetMapping(value = "/")
    @Cacheable(value = "images")
    public String index() {
        return "index";
    }

    @GetMapping(value = {"/ui/**"})
    public String ui() {
        return "index";
    }
}
