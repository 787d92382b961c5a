/*
 * Builds JavaScript source strings for a WebView: one signs the user in, either by posting the
 * credentials or by starting a Kakao or Naver login, and the other inspects the page for a QR code
 * and returns it as a PNG data URL. Kotlin values are spliced in as JSON-quoted literals, and each
 * script is a self-invoking function whose returned string reports its status. Both scripts report
 * through optional window.__phoenixBridge callbacks and keep state in window.__phx* properties, so
 * a second injection into the same page sees the earlier run, while a full navigation clears that
 * state. Asynchronous QR work started by one inspection run is returned by a later run or pushed
 * through onAsyncQrCandidate, so the inspect script works when polled repeatedly.
 */
package kr.evrorel.qrwidget.web

import kr.evrorel.qrwidget.data.LoginMode
import kr.evrorel.qrwidget.update.RemoteUpdateChecker
import org.json.JSONObject

/**
 * WebView에 주입할 자바스크립트(자동 로그인, QR 탐지 및 추출)를 생성합니다.
 */
object PhoenixJsScripts {

    /**
     * 자동 로그인 및 중복 시도 원천 차단 스크립트
     */
    fun buildAutoLoginScript(
        loginMode: LoginMode,
        userId: String,
        userPw: String,
        targetUrl: String,
        loginApiPath: String = "/api/member/login"
    ): String {
        // JSONObject.quote returns a complete JSON string literal with surrounding double quotes
        // and escaped quotes, backslashes and control characters, which JavaScript also accepts as
        // a string literal. An id such as ab"c becomes "ab\"c" and stays one literal after it is
        // spliced into the template, whereas raw interpolation would end the string early.
        val uidJs        = JSONObject.quote(userId)
        // The password is quoted the same way and is written into the script text itself, so it is
        // present in every copy of the generated script.
        val upwJs        = JSONObject.quote(userPw)
        // The target URL is used twice inside the script: it is passed to onLoginSuccess and then
        // to location.replace once the login response reports logged === 'Y'. Only the ID_PW
        // script uses it.
        val targetUrlJs  = JSONObject.quote(targetUrl)
        // The login endpoint is used only when RemoteUpdateChecker.isSafeRelativeApiPath accepts
        // it, and only then in trimmed form; any rejected value falls back to "/api/member/login".
        // Like the other values it is quoted, so it reaches fetch as a string literal and is
        // resolved against the current page's origin.
        val loginApiPathJs = JSONObject.quote(
            if (RemoteUpdateChecker.isSafeRelativeApiPath(loginApiPath))
                loginApiPath.trim()
            else
                "/api/member/login"
        )

        // The when expression has no else branch, so it has to cover every LoginMode value. Each
        // branch returns a self-invoking function whose return value is the script's final value:
        // 'STARTED' or a string saying an earlier run is still active. The actual login result
        // arrives later through the bridge callbacks or a navigation.
        return when (loginMode) {
            // The window.__phxLoginAttemptedOnce flag is set before the request and is never
            // cleared, so only one POST is sent per page load, even after a rejection. The
            // credentials are also copied into window.vm when it exists, with errors ignored. The
            // body is form-encoded as mbNo/mbPw, and cookies are included so the session is
            // stored. The response text is parsed as JSON only if it can be parsed; for example,
            // an HTML error page with status 500 yields the fallback message ending in "(HTTP
            // 500)". Success means data.logged === 'Y'. A fetch failure or an exception in either
            // then handler reaches onLoginNetworkError.
            LoginMode.ID_PW -> {
                """
                (function() {
                    if (window.__phxLoginAttemptedOnce) return 'ALREADY_ATTEMPTED';
                    window.__phxLoginAttemptedOnce = true;
                    var uid = $uidJs;
                    var upw = $upwJs;
                    var target = $targetUrlJs;

                    if (window.vm) {
                        try {
                            window.vm.userid = uid;
                            window.vm.passwd = upw;
                        } catch (e) {}
                    }

                    var body = new URLSearchParams();
                    body.append('mbNo', uid);
                    body.append('mbPw', upw);

                    fetch($loginApiPathJs, {
                        method: 'POST',
                        credentials: 'include',
                        headers: {
                            'Content-Type': 'application/x-www-form-urlencoded; charset=UTF-8',
                            'X-Requested-With': 'XMLHttpRequest'
                        },
                        body: body.toString()
                    })
                    .then(function(resp) {
                        return resp.text().then(function(txt) {
                            var data = null;
                            try { data = JSON.parse(txt); } catch (e) {}
                            return { ok: resp.ok, status: resp.status, data: data };
                        });
                    })
                    .then(function(result) {
                        if (result.data && result.data.logged === 'Y') {
                            if (window.__phoenixBridge && window.__phoenixBridge.onLoginSuccess) {
                                window.__phoenixBridge.onLoginSuccess(target);
                            }
                            window.location.replace(target);
                            return;
                        }
                        var msg = (result.data && result.data.msg) ? result.data.msg : ('아이디 또는 비밀번호를 확인해주세요. (HTTP ' + result.status + ')');
                        if (window.__phoenixBridge && window.__phoenixBridge.onCredentialRejected) {
                            window.__phoenixBridge.onCredentialRejected(msg);
                        }
                    })
                    .catch(function(err) {
                        if (window.__phoenixBridge && window.__phoenixBridge.onLoginNetworkError) {
                            window.__phoenixBridge.onLoginNetworkError('네트워크 연결 오류: ' + String(err));
                        }
                    });
                    return 'STARTED';
                })();
            """.trimIndent()
            }

            // The guard lets only one search run at a time. fire() runs once right away and then
            // retries every 250 ms while tries < 12, which gives twelve attempts over about 2.75
            // s. The page's vm.kakaoLogin() is preferred, and the first matching button or link is
            // clicked as a fallback. The running flag is cleared only when every attempt fails, so
            // later injections can try again; after a successful call it stays set until the page
            // unloads.
            LoginMode.KAKAO -> {
                """
                (function() {
                    if (window.__phxSocialRunning) return 'ALREADY_RUNNING';
                    window.__phxSocialRunning = true;
                    var tries = 0;
                    function fire() {
                        tries++;
                        if (window.vm && typeof window.vm.kakaoLogin === 'function') {
                            window.vm.kakaoLogin();
                            return;
                        }
                        var btn = document.querySelector('.btn_Ka, a[href*="kakao"], button[onclick*="kakao"]');
                        if (btn) {
                            btn.click();
                            return;
                        }
                        if (tries < 12) {
                            setTimeout(fire, 250);
                        } else {
                            window.__phxSocialRunning = false;
                            if (window.__phoenixBridge && window.__phoenixBridge.onLoginNetworkError) {
                                window.__phoenixBridge.onLoginNetworkError('카카오 로그인 버튼을 찾지 못했습니다.');
                            }
                        }
                    }
                    fire();
                    return 'STARTED';
                })();
            """.trimIndent()
            }

            // This follows the same 12-attempt, 250 ms polling and running-flag rules as the Kakao
            // branch and shares the same __phxSocialRunning flag, so a social login already
            // running in either mode blocks the other. Its fallback selector has no class-based
            // match, only href or onclick attributes that contain "naver".
            LoginMode.NAVER -> {
                """
                (function() {
                    if (window.__phxSocialRunning) return 'ALREADY_RUNNING';
                    window.__phxSocialRunning = true;
                    var tries = 0;
                    function fire() {
                        tries++;
                        if (window.vm && typeof window.vm.naverLogin === 'function') {
                            window.vm.naverLogin();
                            return;
                        }
                        var btn = document.querySelector('a[href*="naver"], button[onclick*="naver"]');
                        if (btn) {
                            btn.click();
                            return;
                        }
                        if (tries < 12) {
                            setTimeout(fire, 250);
                        } else {
                            window.__phxSocialRunning = false;
                            if (window.__phoenixBridge && window.__phoenixBridge.onLoginNetworkError) {
                                window.__phoenixBridge.onLoginNetworkError('네이버 로그인 버튼을 찾지 못했습니다.');
                            }
                        }
                    }
                    fire();
                    return 'STARTED';
                })();
            """.trimIndent()
            }
        }
    }

    /**
     * QR 객체(canvas, svg, img, table) 추출 및 가시성 검증 자바스크립트
     */
    fun buildInspectAndExtractQrScript(customSelector: String = "", allowClickOpenTrigger: Boolean = true): String {
        // Each run returns one JSON state, checked in this order. LOGIN_REQUIRED comes from a
        // login URL or meta refresh. Next is a stored async result less than 8000 ms old,
        // delivered once. Then visible elements at least 60 px in the page and its same-origin
        // iframes are scored, for example custom 200, QR keyword 80, ratio 0.88–1.12 adds 40, plus
        // transitions capped at 40. Canvas, img and table elements must pass a 120 px probe and
        // are exported at 600 px with a 36 px margin. SVG, CSS backgrounds and unreadable pixels
        // yield QR_RECT_FALLBACK with the offset rect, viewport and dpr. After that come
        // CLICKED_TRIGGER (each button is clicked only once), NEED_DAILY_AUTH, WAITING and ERROR.
        return """
            (function() {
                try {
                    var href = (window.location.href || '').toLowerCase();
                    if (href.indexOf('/page/login') !== -1 || href.indexOf('/m/page/login') !== -1) {
                        return JSON.stringify({ state: 'LOGIN_REQUIRED' });
                    }
                    var metas = document.querySelectorAll('meta[http-equiv="refresh"], meta[http-equiv="Refresh"]');
                    for (var mi = 0; mi < metas.length; mi++) {
                        var content = (metas[mi].getAttribute('content') || '').toLowerCase();
                        if (content.indexOf('/login') !== -1) {
                            return JSON.stringify({ state: 'LOGIN_REQUIRED' });
                        }
                    }

                    // If an async SVG rasterization completed since last poll, deliver it immediately!
                    if (window.__phxAsyncQrReady && window.__phxAsyncQrDataUrl && (Date.now() - (window.__phxAsyncQrTime || 0) < 8000)) {
                        var readyUrl = window.__phxAsyncQrDataUrl;
                        var readyHash = window.__phxAsyncQrHash || '';
                        window.__phxAsyncQrReady = false;
                        return JSON.stringify({ state: 'QR_FOUND', dataUrl: readyUrl, hash: readyHash });
                    }

                    var vw = window.innerWidth || document.documentElement.clientWidth || 360;
                    var vh = window.innerHeight || document.documentElement.clientHeight || 640;
                    var dpr = window.devicePixelRatio || 1;

                    function isVisible(el) {
                        if (!el) return false;
                        var win = el.ownerDocument && el.ownerDocument.defaultView ? el.ownerDocument.defaultView : window;
                        var style = win.getComputedStyle(el);
                        if (!style || style.display === 'none' || style.visibility === 'hidden' || parseFloat(style.opacity || '1') < 0.1) {
                            return false;
                        }
                        var r = el.getBoundingClientRect();
                        return r.width >= 60 && r.height >= 60;
                    }

                    function getMetaText(el) {
                        var parts = [];
                        var cur = el;
                        for (var d = 0; d < 4 && cur; d++) {
                            if (cur.id) parts.push(cur.id);
                            if (cur.className && typeof cur.className === 'string') parts.push(cur.className);
                            if (cur.getAttribute) {
                                var alt = cur.getAttribute('alt');
                                var src = cur.getAttribute('src');
                                if (alt) parts.push(alt);
                                if (src && src.indexOf('data:') !== 0) parts.push(src);
                            }
                            cur = cur.parentElement;
                        }
                        return parts.join(' ').toLowerCase();
                    }

                    function renderTableQrToCanvas(tableEl) {
                        var rows = tableEl.querySelectorAll('tr');
                        if (rows.length < 15 || rows.length > 180) return null;
                        var cols = rows[0].querySelectorAll('td,th').length;
                        if (cols < 15 || Math.abs(rows.length - cols) > 4) return null;
                        var c = document.createElement('canvas');
                        c.width = cols * 8;
                        c.height = rows.length * 8;
                        var ctx = c.getContext('2d');
                        ctx.fillStyle = '#FFFFFF';
                        ctx.fillRect(0, 0, c.width, c.height);
                        for (var r = 0; r < rows.length; r++) {
                            var cells = rows[r].querySelectorAll('td,th');
                            for (var k = 0; k < cells.length; k++) {
                                var bg = window.getComputedStyle(cells[k]).backgroundColor || '';
                                var m = bg.match(/rgba?\((\d+),\s*(\d+),\s*(\d+)/);
                                if (m) {
                                    var lum = 0.299 * parseInt(m[1], 10) + 0.587 * parseInt(m[2], 10) + 0.114 * parseInt(m[3], 10);
                                    if (lum < 128) {
                                        ctx.fillStyle = '#000000';
                                        ctx.fillRect(k * 8, r * 8, 8, 8);
                                    }
                                }
                            }
                        }
                        return c;
                    }

                    function analyzeCanvasPixels(drawFn) {
                        var probe = document.createElement('canvas');
                        probe.width = 120;
                        probe.height = 120;
                        var pctx = probe.getContext('2d');
                        pctx.fillStyle = '#FFFFFF';
                        pctx.fillRect(0, 0, 120, 120);
                        pctx.imageSmoothingEnabled = false;
                        drawFn(pctx, 120, 120);
                        var imgData = pctx.getImageData(0, 0, 120, 120).data;

                        var total = 120 * 120;
                        var lowSat = 0;
                        var dark = 0;
                        var light = 0;
                        for (var i = 0; i < imgData.length; i += 4) {
                            var r = imgData[i], g = imgData[i + 1], b = imgData[i + 2];
                            var maxC = Math.max(r, g, b);
                            var minC = Math.min(r, g, b);
                            if (maxC - minC < 45) lowSat++;
                            var lum = 0.299 * r + 0.587 * g + 0.114 * b;
                            if (lum < 110) dark++;
                            else if (lum > 180) light++;
                        }
                        var lowSatRatio = lowSat / total;
                        var darkRatio = dark / total;
                        var lightRatio = light / total;

                        function countLineTransitions(isRow, fixedIdx) {
                            var trans = 0;
                            var prev = -1;
                            for (var p = 4; p < 116; p++) {
                                var x = isRow ? p : fixedIdx;
                                var y = isRow ? fixedIdx : p;
                                var off = (y * 120 + x) * 4;
                                var lum = 0.299 * imgData[off] + 0.587 * imgData[off + 1] + 0.114 * imgData[off + 2];
                                var bit = lum < 128 ? 1 : 0;
                                if (prev !== -1 && bit !== prev) trans++;
                                prev = bit;
                            }
                            return trans;
                        }

                        var lines = [20, 30, 42, 52, 60, 68, 78, 90, 100];
                        var sumTrans = 0;
                        var maxTrans = 0;
                        var hashAcc = 2166136261;
                        for (var li = 0; li < lines.length; li++) {
                            var rt = countLineTransitions(true, lines[li]);
                            var ct = countLineTransitions(false, lines[li]);
                            sumTrans += rt + ct;
                            if (rt > maxTrans) maxTrans = rt;
                            if (ct > maxTrans) maxTrans = ct;
                            for (var p = 0; p < 120; p += 3) {
                                var off = (lines[li] * 120 + p) * 4;
                                var bit = (imgData[off] + imgData[off + 1] + imgData[off + 2]) < 384 ? 1 : 0;
                                hashAcc = ((hashAcc ^ bit) * 16777619) >>> 0;
                            }
                        }
                        var avgTrans = sumTrans / (lines.length * 2.0);
                        var passed = (lowSatRatio >= 0.75 && darkRatio >= 0.08 && lightRatio >= 0.18 && avgTrans >= 5.0 && maxTrans >= 8);
                        return {
                            passed: passed,
                            lowSatRatio: lowSatRatio,
                            darkRatio: darkRatio,
                            lightRatio: lightRatio,
                            avgTrans: avgTrans,
                            hash: hashAcc.toString(16)
                        };
                    }

                    function exportWithQuietZone(drawFn) {
                        var out = document.createElement('canvas');
                        out.width = 600;
                        out.height = 600;
                        var ctx = out.getContext('2d');
                        ctx.fillStyle = '#FFFFFF';
                        ctx.fillRect(0, 0, 600, 600);
                        ctx.imageSmoothingEnabled = false;
                        var pad = 36;
                        var size = 600 - pad * 2;
                        ctx.save();
                        ctx.translate(pad, pad);
                        drawFn(ctx, size, size);
                        ctx.restore();
                        return out.toDataURL('image/png');
                    }

                    function kickOffSvgAsyncRaster(svgEl) {
                        try {
                            var clone = svgEl.cloneNode(true);
                            if (!clone.getAttribute('xmlns')) {
                                clone.setAttribute('xmlns', 'http://www.w3.org/2000/svg');
                            }
                            clone.setAttribute('width', '528');
                            clone.setAttribute('height', '528');
                            var xml = new XMLSerializer().serializeToString(clone);
                            var img = new Image();
                            img.onload = function() {
                                try {
                                    var out = document.createElement('canvas');
                                    out.width = 600;
                                    out.height = 600;
                                    var ctx = out.getContext('2d');
                                    ctx.fillStyle = '#FFFFFF';
                                    ctx.fillRect(0, 0, 600, 600);
                                    ctx.imageSmoothingEnabled = false;
                                    ctx.drawImage(img, 36, 36, 528, 528);
                                    var pngUrl = out.toDataURL('image/png');
                                    window.__phxAsyncQrDataUrl = pngUrl;
                                    window.__phxAsyncQrHash = 'svg_' + xml.length;
                                    window.__phxAsyncQrTime = Date.now();
                                    window.__phxAsyncQrReady = true;
                                    if (window.__phoenixBridge && window.__phoenixBridge.onAsyncQrCandidate) {
                                        window.__phoenixBridge.onAsyncQrCandidate(pngUrl);
                                    }
                                } catch (e) {}
                            };
                            img.src = 'data:image/svg+xml;charset=utf-8,' + encodeURIComponent(xml);
                        } catch (e) {}
                    }

                    function kickOffImgFetchAsync(srcUrl) {
                        try {
                            if (!srcUrl || srcUrl.indexOf('http') !== 0) return;
                            if (window.__phxFetchedImgSrc === srcUrl) return;
                            window.__phxFetchedImgSrc = srcUrl;
                            fetch(srcUrl, { credentials: 'include' })
                                .then(function(r) { return r.blob(); })
                                .then(function(blob) {
                                    var reader = new FileReader();
                                    reader.onloadend = function() {
                                        if (typeof reader.result === 'string' && reader.result.indexOf('data:image/') === 0) {
                                            window.__phxAsyncQrDataUrl = reader.result;
                                            window.__phxAsyncQrTime = Date.now();
                                            window.__phxAsyncQrReady = true;
                                            if (window.__phoenixBridge && window.__phoenixBridge.onAsyncQrCandidate) {
                                                window.__phoenixBridge.onAsyncQrCandidate(reader.result);
                                            }
                                        }
                                    };
                                    reader.readAsDataURL(blob);
                                })
                                .catch(function() {});
                        } catch (e) {}
                    }

                    function collectDocs() {
                        var docs = [{ doc: document, offX: 0, offY: 0 }];
                        var iframes = document.querySelectorAll('iframe');
                        for (var fi = 0; fi < iframes.length; fi++) {
                            try {
                                var ifr = iframes[fi];
                                var cdoc = ifr.contentDocument;
                                if (cdoc && cdoc.body) {
                                    var ir = ifr.getBoundingClientRect();
                                    docs.push({ doc: cdoc, offX: ir.left, offY: ir.top });
                                }
                            } catch (e) {}
                        }
                        return docs;
                    }

                    var customSel = ${JSONObject.quote(customSelector.trim())};
                    var rawCandidates = [];
                    var docs = collectDocs();
                    for (var di = 0; di < docs.length; di++) {
                        var docEntry = docs[di];
                        var d = docEntry.doc;
                        if (customSel) {
                            try {
                                var customEl = d.querySelector(customSel);
                                if (customEl && isVisible(customEl)) {
                                    rawCandidates.push({ el: customEl, custom: true, offX: docEntry.offX, offY: docEntry.offY });
                                }
                            } catch (e) {}
                        }
                        var nodeList = d.querySelectorAll('canvas, img, svg, table');
                        for (var ni = 0; ni < nodeList.length; ni++) {
                            var el = nodeList[ni];
                            if (isVisible(el)) {
                                rawCandidates.push({ el: el, custom: false, offX: docEntry.offX, offY: docEntry.offY });
                            }
                        }
                        // Also check div/span with data:image or qr CSS background-image
                        var bgNodes = d.querySelectorAll('div, span');
                        for (var bi = 0; bi < bgNodes.length; bi++) {
                            var bEl = bgNodes[bi];
                            if (!isVisible(bEl)) continue;
                            var bgImg = window.getComputedStyle(bEl).backgroundImage || '';
                            if (bgImg && bgImg !== 'none' && (bgImg.indexOf('data:image/') !== -1 || /qr|barcode/i.test(bgImg))) {
                                rawCandidates.push({ el: bEl, custom: false, isCssBg: true, bgImg: bgImg, offX: docEntry.offX, offY: docEntry.offY });
                            }
                        }
                    }

                    var best = null;
                    var rectFallback = null;
                    var rectFallbackScore = -1;

                    for (var ci = 0; ci < rawCandidates.length; ci++) {
                        var item = rawCandidates[ci];
                        var el = item.el;
                        var rect = el.getBoundingClientRect();
                        var ratio = rect.width / rect.height;
                        var meta = getMetaText(el);
                        var hasQrKeyword = /(qr|qrcode|barcode|pass[_-]?code|season[_-]?qr)/i.test(meta);
                        var isExcluded = /(logo|banner|pwd-|icon|profile|member[_-]?photo|user[_-]?img|face|avatar|btn-|header|footer)/i.test(meta);
                        if (isExcluded && !hasQrKeyword && !item.custom) continue;
                        if (!item.custom && (ratio < 0.72 || ratio > 1.38)) continue;

                        var adjRect = {
                            left: rect.left + item.offX,
                            top: rect.top + item.offY,
                            width: rect.width,
                            height: rect.height,
                            vw: vw,
                            vh: vh,
                            dpr: dpr
                        };

                        if (item.isCssBg) {
                            var bgScore = (hasQrKeyword ? 100 : 40) + (ratio >= 0.88 && ratio <= 1.12 ? 30 : 0);
                            if (bgScore > rectFallbackScore) {
                                rectFallbackScore = bgScore;
                                rectFallback = adjRect;
                            }
                            continue;
                        }

                        var tag = (el.tagName || '').toLowerCase();
                        var drawFn = null;
                        if (tag === 'canvas') {
                            if (el.width < 50 || el.height < 50) continue;
                            drawFn = (function(srcCanvas) {
                                return function(ctx, w, h) { ctx.drawImage(srcCanvas, 0, 0, w, h); };
                            })(el);
                        } else if (tag === 'img') {
                            if (!el.complete || el.naturalWidth < 50 || el.naturalHeight < 50) continue;
                            drawFn = (function(srcImg) {
                                return function(ctx, w, h) { ctx.drawImage(srcImg, 0, 0, w, h); };
                            })(el);
                        } else if (tag === 'table') {
                            var tblCanvas = renderTableQrToCanvas(el);
                            if (!tblCanvas) continue;
                            drawFn = (function(srcCanvas) {
                                return function(ctx, w, h) { ctx.drawImage(srcCanvas, 0, 0, w, h); };
                            })(tblCanvas);
                        } else if (tag === 'svg') {
                            var shapes = el.querySelectorAll('rect, path, polygon, use');
                            if (shapes.length < 1) continue;
                            kickOffSvgAsyncRaster(el);
                            var svgScore = (item.custom ? 200 : 0) + (hasQrKeyword ? 90 : 30) + (ratio >= 0.88 && ratio <= 1.12 ? 40 : 0);
                            if (svgScore > rectFallbackScore) {
                                rectFallbackScore = svgScore;
                                rectFallback = adjRect;
                            }
                            continue;
                        }

                        if (!drawFn) continue;

                        try {
                            var stats = analyzeCanvasPixels(drawFn);
                            if (!stats.passed && !item.custom) continue;
                            var score = 0;
                            if (item.custom) score += 200;
                            if (hasQrKeyword) score += 80;
                            if (ratio >= 0.88 && ratio <= 1.12) score += 40;
                            if (tag === 'canvas') score += 25;
                            if (tag === 'img' && (el.src || '').indexOf('data:image/') === 0) score += 30;
                            score += Math.min(40, stats.avgTrans);

                            if (!best || score > best.score) {
                                best = {
                                    score: score,
                                    drawFn: drawFn,
                                    hash: stats.hash
                                };
                            }
                        } catch (secErr) {
                            if ((hasQrKeyword || item.custom || (ratio >= 0.88 && ratio <= 1.12 && rect.width <= vw * 0.72))) {
                                if (tag === 'img' && el.src) {
                                    kickOffImgFetchAsync(el.src);
                                }
                                var fbScore = (item.custom ? 200 : 0) + (hasQrKeyword ? 80 : 20) + (ratio >= 0.88 && ratio <= 1.12 ? 30 : 0);
                                if (fbScore > rectFallbackScore) {
                                    rectFallbackScore = fbScore;
                                    rectFallback = adjRect;
                                }
                            }
                        }
                    }

                    if (best) {
                        var dataUrl = exportWithQuietZone(best.drawFn);
                        return JSON.stringify({ state: 'QR_FOUND', dataUrl: dataUrl, hash: best.hash });
                    }
                    if (rectFallback) {
                        return JSON.stringify({ state: 'QR_RECT_FALLBACK', rect: rectFallback });
                    }

                    // No QR yet: check if a safe QR-open trigger button is visible.
                    var allowClick = ${if (allowClickOpenTrigger) "true" else "false"};
                    if (allowClick) {
                        var triggers = document.querySelectorAll('button, a, [role="button"]');
                        for (var ti = 0; ti < triggers.length; ti++) {
                            var btn = triggers[ti];
                            if (btn.dataset && btn.dataset.phxClicked === '1') continue;
                            var br = btn.getBoundingClientRect();
                            if (br.width < 24 || br.height < 20) continue;
                            var bStyle = window.getComputedStyle(btn);
                            if (bStyle.display === 'none' || bStyle.visibility === 'hidden') continue;
                            var text = (btn.innerText || btn.textContent || '').replace(/\s+/g, ' ').trim();
                            if (!text || text.length > 35) continue;
                            var matchOpen = /(모바일\s*시즌|QR\s*코드|QR\s*보기|모바일\s*QR|바코드\s*보기|모바일\s*패스|패스\s*QR|^QR$)/i.test(text);
                            var matchDanger = /(등록|수정|변경|취소|구매|환불|안내|가이드|삭제|로그아웃|결제|탈퇴)/i.test(text);
                            if (matchOpen && !matchDanger) {
                                btn.dataset.phxClicked = '1';
                                btn.click();
                                return JSON.stringify({ state: 'CLICKED_TRIGGER', message: text });
                            }
                        }
                    }

                    // Check if 1-per-day telecom identity verification prompt is visible on page.
                    var bodyText = (document.body && document.body.innerText) ? document.body.innerText : '';
                    if (/(1일\s*1회\s*본인|본인\s*인증\s*후|휴대폰\s*본인\s*인증|통신사\s*본인\s*인증|PASS\s*인증)/i.test(bodyText)) {
                        return JSON.stringify({ state: 'NEED_DAILY_AUTH' });
                    }
                    var authBtns = document.querySelectorAll('button, a');
                    for (var ai = 0; ai < authBtns.length; ai++) {
                        var ab = authBtns[ai];
                        var ar = ab.getBoundingClientRect();
                        if (ar.width < 30 || ar.height < 20) continue;
                        var at = (ab.innerText || ab.textContent || '').trim();
                        if (/(^본인\s*인증|휴대폰\s*인증|인증하기|PASS\s*인증)/i.test(at)) {
                            return JSON.stringify({ state: 'NEED_DAILY_AUTH', message: at });
                        }
                    }

                    return JSON.stringify({ state: 'WAITING' });
                } catch (e) {
                    return JSON.stringify({ state: 'ERROR', message: String(e) });
                }
            })();
        """.trimIndent()
    }
}
